/*
 * Button action for ConfiguracionVentasPanel that passes the template name TicketCobro80 to the
 * panel's descargarPlantillaAbono when run; it sets only a name and tooltip and has no enablement
 * logic.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class Template80mmAction2 extends DefaultAction {

    final ConfiguracionVentasPanel owner;

    Template80mmAction2(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(NAME, "Plantilla de 80 mm");
        putValue(SHORT_DESCRIPTION, "Plantilla de 80 mm");
    }

    @Override
    protected void doAction(ActionEvent ae) {
        // Always enabled; fetches the template named TicketCobro80 through descargarPlantilla.
        owner.descargarPlantillaAbono("TicketCobro80");
    }

}
