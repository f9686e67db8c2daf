/*
 * Menu action that calls sendFielByEmail on its SatAccessPanel. Unlike its sibling actions, it
 * sets no icon and does not track permissions or observe the panel.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SendByEmailAction
        extends DefaultAction {

    final SatAccessPanel owner;

    SendByEmailAction(SatAccessPanel p) {
        this.owner = p;
    }

    public void init() {
        this.putValue("Name", "Enviar por Correo");
        this.putValue("ShortDescription", "Exporta la Fiel en un archivo zip y lo envia por Correo");
    }

    protected void doAction(ActionEvent actionevent) {
        this.owner.sendFielByEmail();
    }
}
