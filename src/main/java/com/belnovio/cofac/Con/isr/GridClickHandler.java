/*
 * Mouse listener bound to one DiotRow: a left click asks the DiotReportPanel to edit that row's
 * provider. Any exception from the edit is shown in an error dialog over the owner's window
 * instead of escaping the event.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.util2.CatalogConstants;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A left click on the provider or service type of a DIOT row opens the provider editor.
 */
final class GridClickHandler extends MouseAdapter
{
	final DiotReportPanel owner;
    DiotRow target;

    GridClickHandler(final DiotReportPanel owner,final DiotRow target)
    {
        this.owner=owner;
        this.target=target;
    }

    @Override
    public void mouseClicked(final MouseEvent evt)
    {
        // Other buttons are ignored, and each left click calls editProvider again.
        if(SwingUtilities.isLeftMouseButton(evt))
        {
            try
            {
                this.owner.editProvider(this.target);
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(this.owner.getWindow(),CatalogConstants.errorMessage(ex),"Error",JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
