/*
 * Toolbar action that enables itself only while the session is connected and exactly one table row
 * is selected, and when triggered asks the severance view to cancel that employee's separation. It
 * re-evaluates its enabled state from two sources: the view's Observable notifications and the
 * view's TABLE_ROW_SELECTION client events.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Cancels the liquidation of the selected employee and returns them to 'Alta' status.
 **/
final class CancelLiquidationAction extends BaseAction implements Observer
{
    CancelLiquidationAction( SeveranceView panel )
    {
        // Assigned before super(...) so the field is already set when the superclass constructor
        // runs.
        this.panel = panel;
        super( panel.getContext().getParentWindow() );
    }


    protected void init()
    {
        setEnabled( checkEnabled() );
        panel.addObserver( this );
        putValue( NAME, "Cancelar" );
        putValue( SHORT_DESCRIPTION, "Cancelar  la liquidación del empleado y lo regresa al status 'Alta'" );
        putValue( SMALL_ICON, ResourceUtils.getImage( "org/freedesktop/tango/16x16/actions/process-stop.png" ) );
        panel.addClientListener( "TABLE_ROW_SELECTION", new PropertyEnableListener( this ) );
    }


    /**
     * Zero rows, or two or more, disable it; a missing table returns false before
     * getSelectedRowCount is reached.
     */
    protected boolean checkEnabled()
    {
        return panel.getSession().isConnected() && panel.getTable() != null &&
                panel.getTable().getSelectedRowCount() == 1;
    }


    @Override
    protected void doAction( final ActionEvent evt )
    {
        panel.cancelSeparation();
    }


    public void update( final Observable o, final Object arg )
    {
        setEnabled( checkEnabled() );
    }


    private final SeveranceView panel;


}
