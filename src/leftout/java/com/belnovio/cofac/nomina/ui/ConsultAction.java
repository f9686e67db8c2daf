/*
 * Action that opens the severance calculation details for the single selected row. Enablement
 * needs a connected session and exactly one selected row, and is refreshed both when the view
 * notifies its observers and on TABLE_ROW_SELECTION client events through an
 * ActionEnablerListener.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Opens the severance calculation of the selected row.
 **/
final class ConsultAction extends DefaultAction implements Observer
{
    ConsultAction( SeveranceView panel )
    {
        // Assigned before super() so panel is already set when the superclass constructor runs.
        this.panel = panel;
        super();
    }


    protected void init()
    {
        setEnabled( checkEnabled() );
        panel.addObserver( this );
        putValue( NAME, "Consultar" );
        putValue( SHORT_DESCRIPTION, "Consultar el cálculo de indemnización" );
        putValue( SMALL_ICON, ResourceUtils.getImage( "org/freedesktop/tango/16x16/actions/edit-select-all.png" ) );
        panel.addClientListener( "TABLE_ROW_SELECTION", new ActionEnablerListener( this ) );
    }


    protected boolean checkEnabled()
    {
        // A null table returns false before getSelectedRowCount is reached.
        return panel.getSession().isConnected() && panel.getTable() != null &&
                panel.getTable().getSelectedRowCount() == 1;
    }


    protected void doAction( final ActionEvent evt )
    {
        panel.showCalculationDetails();
    }


    public void update( final Observable o, final Object arg )
    {
        setEnabled( checkEnabled() );
    }


    private final SeveranceView panel;
}
