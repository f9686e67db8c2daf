/*
 * Action with no icon or enabled logic that passes the fixed template name TicketComanda80 to its
 * ConfiguracionVentasPanel's descargarPlantillaComanda.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class Template80mmAction extends DefaultAction {

    final ConfiguracionVentasPanel owner;

    Template80mmAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Plantilla de 80 mm");
        putValue(SHORT_DESCRIPTION, "Plantilla de 80 mm");
    }

    protected void doAction(ActionEvent e) {
        owner.descargarPlantillaComanda("TicketComanda80");
    }
}
