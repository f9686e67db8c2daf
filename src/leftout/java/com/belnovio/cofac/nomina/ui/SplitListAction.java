/*
 * Action that asks the settlement view to generate the payroll list report for the current
 * selection. Its enabled state is recomputed from the view's Observable notifications and from
 * TABLE_ROW_SELECTION client events through a PdfMenuEnableListener.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Generate the payroll list (lista de raya) for the currently selected rows.
 */
final class SplitListAction extends DefaultAction implements Observer
{

    SplitListAction( SettlementCalcView controller )
    {
        // Assigned ahead of super() so owner is set before the superclass constructor runs.
        owner = controller;
        super();
    }


    @Override
    protected void init()
    {
        setEnabled( checkEnabled() );
        owner.addObserver( this );
        putValue( NAME, "Raya" );
        putValue( SHORT_DESCRIPTION, "Generar lista de raya" );
        putValue( SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/application_split.png" ) );
        owner.addClientListener( "TABLE_ROW_SELECTION", new PdfMenuEnableListener( this ) );
    }


    /**
     * Only enable for connected sessions with selected rows.
     */
    @Override
    protected boolean checkEnabled()
    {
        // Two selected rows give true when connected; no rows, or a null table, give false, the
        // null check keeping getSelectedRowCount from being called on a missing table.
        return owner.getSession().isConnected() &&
                owner.getTable() != null &&
                owner.getTable().getSelectedRowCount() > 0;
    }


    @Override
    protected void doAction( ActionEvent e )
    {
        owner.generateReport();
    }


    @Override
    public void update( Observable o, Object arg )
    {
        setEnabled( checkEnabled() );
    }


    final SettlementCalcView owner;


}
