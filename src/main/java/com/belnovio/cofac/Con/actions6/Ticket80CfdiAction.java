/*
 * Action labelled "Plantilla de 80 mm" that passes the fixed name "TicketCfdi80" to the panel's
 * descargarPlantillaCfdi. It keeps no state besides its owner and sets no icon or enabled
 * tracking.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class Ticket80CfdiAction extends DefaultAction {
    final ConfiguracionVentasPanel owner;

    Ticket80CfdiAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.putValue("Name", "Plantilla de 80 mm");
        this.putValue("ShortDescription", "Plantilla de 80 mm");
    }

    protected void doAction(ActionEvent actionEvent) {
        this.owner.descargarPlantillaCfdi("TicketCfdi80");
    }
}
