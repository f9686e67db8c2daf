/*
 * Action labelled F5 Agregar with an add icon that, when fired, hands control to the cash-box
 * movements panel's addMovement; it has no enabling rule of its own.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AgregarAction extends DefaultAction {

    final CashBoxMovementsPanel parent;

    AgregarAction(CashBoxMovementsPanel c) {
        super();
        this.parent = c;
    }

    public void init() {
        // The name is HTML so the F5 key hint renders in bold before the label.
        putValue(Action.NAME, "<html><b>F5</b> Agregar</html>");
        putValue(Action.SHORT_DESCRIPTION, "Agregar movimiento a la caja");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
    }

    protected void doAction(ActionEvent ev) {
        parent.addMovement();
    }
}
