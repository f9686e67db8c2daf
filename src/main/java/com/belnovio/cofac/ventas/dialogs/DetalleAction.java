/*
 * Action labelled Detalle that asks PaymentsPanel to list the sales by concept through
 * mostrarDetalle. Its init only sets the label, tooltip and icon, and it has no enabling rule.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DetalleAction extends DefaultAction {

    final PaymentsPanel parent;

    DetalleAction(PaymentsPanel pt) {
        super();
        this.parent = pt;
    }

    public void init() {
        putValue(Action.NAME, "Detalle");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar el listado de las ventas por concepto");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    protected void doAction(ActionEvent ev) {
        parent.mostrarDetalle();
    }
}
