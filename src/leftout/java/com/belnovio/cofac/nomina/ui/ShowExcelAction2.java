/*
 * Action that opens the settlement view's Excel export. It sets display text and icon in init but
 * contains no enabled-state logic of its own.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class ShowExcelAction2 extends DefaultAction
{
    ShowExcelAction2( SettlementCalcView settlementCalcView )
    {
        this.owner = settlementCalcView;
        // super() follows the field assignment, so owner is set before superclass construction.
        super();
    }


    @Override
    protected void init()
    {
        putValue( NAME, "Mostrar en Excel" );
        putValue( SHORT_DESCRIPTION, "Muestra el cálculo exportado a excel" );
        putValue( SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/page_white_excel.png" ) );
    }


    @Override
    protected void doAction( ActionEvent e )
    {
        owner.openExcelFile();
    }


    final SettlementCalcView owner;


}
