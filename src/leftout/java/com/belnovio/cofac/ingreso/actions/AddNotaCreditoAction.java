/*
 * Menu action that begins a credit note CFDI, which its label says also covers returns, discounts
 * and bonuses, by calling startNotaCredito on the owning CfdiCreateAction.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddNotaCreditoAction extends DefaultAction {

    final CfdiCreateAction panel;

    protected AddNotaCreditoAction(final CfdiCreateAction panel) {
        this.panel = panel;
    }

    /**
     * Call this after construction, because the constructor leaves the enabled state and labels
     * unset.
     */
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar Nota de Crédito (nc, devo, desc, bon)");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de nota de crédito (nota de crédito, devolución, descuento, bonificación)");
    }

    protected void doAction(final ActionEvent event) {
        panel.startNotaCredito();
    }
}
