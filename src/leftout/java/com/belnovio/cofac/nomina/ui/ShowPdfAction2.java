/*
 * Action that opens the PDF for the one selected settlement by asking the view to download it. It
 * is enabled only with a connected session and a single selected row, and registers a
 * TABLE_ROW_SELECTION listener to re-check that.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowPdfAction2 extends DefaultAction
{
    ShowPdfAction2( SettlementCalcView settlementCalcView )
    {
        this.owner = settlementCalcView;
        super();
    }


    public void init()
    {
        setEnabled( checkEnabled() );
        putValue( NAME, "Mostrar" );
        putValue( SHORT_DESCRIPTION, "Abrir los archivos PDF seleccionados" );
        owner.addClientListener( "TABLE_ROW_SELECTION", new ExportMenuEnableListener( this ) );
    }


    protected boolean checkEnabled()
    {
        return owner.getSession().isConnected() && owner.getTable() != null &&
                owner.getTable().getSelectedRowCount() == 1;
    }


    protected void doAction( ActionEvent e )
    {
        owner.downloadPdf();
    }


    final SettlementCalcView owner;


}
