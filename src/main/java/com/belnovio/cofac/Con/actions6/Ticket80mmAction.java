/*
 * Action labelled "Plantilla de 80 mm" that passes the fixed name "TicketVenta80" to the panel's
 * descargarPlantillaVenta. Only the owner reference is held, and no icon or enabled tracking is
 * set up.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class Ticket80mmAction extends DefaultAction {
    final ConfiguracionVentasPanel owner;

    Ticket80mmAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.putValue("Name", "Plantilla de 80 mm");
        this.putValue("ShortDescription", "Plantilla Ticket 80 mm");
    }

    protected void doAction(ActionEvent actionEvent) {
        this.owner.descargarPlantillaVenta("TicketVenta80");
    }
}
