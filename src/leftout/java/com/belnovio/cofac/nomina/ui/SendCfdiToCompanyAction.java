/*
 * Action that tells the settlement view to send the generated CFDIs to the company. It sets only
 * its name, tooltip and icon in init and does not manage its own enabled state.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class SendCfdiToCompanyAction extends BaseAction
{
    SendCfdiToCompanyAction( SettlementCalcView panel )
    {
        this.panel = panel;
        super( panel.getContext().getParentWindow() );
    }


    @Override
    protected void init()
    {
        putValue( NAME, "Enviar a la Empresa" );
        putValue( SHORT_DESCRIPTION, "Enviar los CFDI's generados a la Empresa" );
        putValue( SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/building.png" ) );
    }


    @Override
    protected void doAction( ActionEvent e )
    {
        panel.sendCfdiToCompany();
    }


    final SettlementCalcView panel;


}
