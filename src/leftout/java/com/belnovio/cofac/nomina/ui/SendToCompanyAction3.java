/*
 * Action that has the severance view mail its Excel export to the company; it only supplies
 * display values and delegates the work to sendExcelByEmail.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class SendToCompanyAction3 extends BaseAction
{
    SendToCompanyAction3( SeveranceView panel )
    {
        this.panel = panel;
        // Set before super(...) so the field is assigned before the superclass constructor runs.
        super( panel.getContext().getParentWindow() );
    }


    @Override
    protected void init()
    {
        putValue( NAME, "Enviar a la Empresa" );
        putValue( SHORT_DESCRIPTION, "Envia por correo el cálculo exportado en excel" );
        putValue( SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/building.png" ) );
    }


    @Override
    protected void doAction( ActionEvent event )
    {
        panel.sendExcelByEmail();
    }


    final SeveranceView panel;


}
