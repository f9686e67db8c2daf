/*
 * Menu entry that passes the fixed template name "TicketComanda58" to the sales configuration
 * panel's descargarPlantillaComanda. It sets only a name and a tooltip and has no enablement
 * logic.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class Template58mmAction extends DefaultAction {
    final ConfiguracionVentasPanel owner;

    Template58mmAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.putValue(Action.NAME, "Plantilla de 58 mm");
        this.putValue(Action.SHORT_DESCRIPTION, "Plantilla de 58 mm");
    }

    @Override
    protected void doAction(ActionEvent event) {
       owner.descargarPlantillaComanda("TicketComanda58");
    }
}
