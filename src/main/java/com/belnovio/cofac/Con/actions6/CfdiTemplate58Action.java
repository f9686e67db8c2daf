/*
 * Action labelled "Plantilla de 58 mm" that asks its ConfiguracionVentasPanel owner to download
 * the CFDI template under the key "TicketCfdi58". It keeps no enabled-state logic of its own.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class CfdiTemplate58Action extends DefaultAction {

    final ConfiguracionVentasPanel owner;

    CfdiTemplate58Action(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(NAME, "Plantilla de 58 mm");
        putValue(SHORT_DESCRIPTION, "Plantilla de 58 mm");
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.descargarPlantillaCfdi("TicketCfdi58");
    }

}
