/*
 * Mouse listener tied to one row of a report panel: a left click asks the panel to refresh its
 * provider labels for that row. Clicks with other buttons are ignored.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.util2.CatalogConstants;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class LeftClickOpenListener extends MouseAdapter
{
	final DiotReportPanel2 owner;
    DiotRow2 target;

    public LeftClickOpenListener(final DiotReportPanel2 owner,final DiotRow2 target)
    {
        this.owner=owner;
        this.target=target;
    }

    @Override
    public void mouseClicked(final MouseEvent evt)
    {
        if(SwingUtilities.isLeftMouseButton(evt))
        {
            // Any exception from the refresh is shown in an error dialog over the panel's window
            // instead of escaping into the event-dispatch thread.
            try
            {
                this.owner.refreshProviderLabels(this.target);
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(this.owner.getWindow(),CatalogConstants.errorMessage(ex),"Error",JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
