/*
 * Menu entry "Plantilla de 58 mm" that asks ConfiguracionVentasPanel to download the sale template
 * under the key "TicketVenta58", going through descargarPlantillaVenta rather than the CFDI
 * download.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class Template58Action extends DefaultAction {

    final ConfiguracionVentasPanel owner;

    Template58Action(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(NAME, "Plantilla de 58 mm");
        putValue(SHORT_DESCRIPTION, "Plantilla Ticket 58 mm");
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.descargarPlantillaVenta("TicketVenta58");
    }

}
