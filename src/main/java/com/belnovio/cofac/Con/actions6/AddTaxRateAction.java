/*
 * Delegates to the ImpuestosFoliosPanel owner's addIvaTrasladado when fired. Unlike the
 * neighbouring actions, it sets only a name and a tooltip: it sets no icon, does not override
 * checkEnabled and does not register as an observer.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para capturar tasas de impuesto transladado.
*/
final class AddTaxRateAction extends DefaultAction {
    final ImpuestosFoliosPanel owner;
    AddTaxRateAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }
    @Override
    public void init() {
        super.putValue(Action.NAME, "Agregar IVA Trasladado por Tasa");
        super.putValue(Action.SHORT_DESCRIPTION, "Agregar IVA Trasladado por Tasa");
    }
    @Override
    protected void doAction(ActionEvent e) {
        this.owner.addIvaTrasladado();
    }
}
