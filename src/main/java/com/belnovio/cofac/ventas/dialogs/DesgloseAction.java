/*
 * Shows the bill and coin breakdown for one captured amount by passing its stored importe and
 * titulo to PaymentsPanel.desglosar. Each instance is tied to one amount and title at
 * construction.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import javax.swing.Action;

final class DesgloseAction extends DefaultAction {

    final PaymentsPanel parent;
    BigDecimal importe;
    String titulo;

    DesgloseAction(PaymentsPanel parent, BigDecimal importe, String titulo) {
        super(false);
        this.parent = parent;
        this.importe = importe;
        this.titulo = titulo;
        // init() is called explicitly here, after every field has been assigned.
        init();
    }

    public void init() {
        putValue(Action.NAME, "Desglose");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el desglose de billetes y monedas capturadas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    protected void doAction(ActionEvent ev) {
        parent.desglosar(this.importe, this.titulo);
    }
}
