/*
 * Menu entry that passes the fixed template name "TicketCorte80" to the sales configuration
 * panel's descargarPlantillaCorte. It sets only a name and a tooltip and has no enablement logic.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class Template80mmAction3 extends DefaultAction {
    final ConfiguracionVentasPanel owner;

    Template80mmAction3(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.putValue(Action.NAME, "Plantilla de 80 mm");
        this.putValue(Action.SHORT_DESCRIPTION, "Plantilla de 80 mm");
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.descargarPlantillaCorte("TicketCorte80");
    }
}
