/*
 * Action with no icon or enabled logic that passes TicketVentaCarta to descargarPlantillaVenta,
 * not to the comanda method that Template80mmAction calls.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class TemplateLetterAction extends DefaultAction {

    final ConfiguracionVentasPanel owner;

    TemplateLetterAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Plantilla Tamaño Carta");
        putValue(SHORT_DESCRIPTION, "Plantilla Tamaño Carta");

    }

    protected void doAction(ActionEvent e) {
        owner.descargarPlantillaVenta("TicketVentaCarta");
    }
}
