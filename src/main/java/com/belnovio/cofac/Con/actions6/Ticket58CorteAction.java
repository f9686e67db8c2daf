/*
 * Drop-down entry labelled "Plantilla de 58 mm" that asks ConfiguracionVentasPanel to download the
 * "TicketCorte58" template through descargarPlantillaCorte. DownloadCorteMenuAction creates it
 * with its own owner.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class Ticket58CorteAction extends DefaultAction {
    final ConfiguracionVentasPanel owner;

    Ticket58CorteAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.putValue("Name", "Plantilla de 58 mm");
        this.putValue("ShortDescription", "Plantilla de 58 mm");
    }

    protected void doAction(ActionEvent actionEvent) {
        this.owner.descargarPlantillaCorte("TicketCorte58");
    }
}
