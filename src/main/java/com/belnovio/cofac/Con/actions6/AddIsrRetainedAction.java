/*
 * Drop-down item with no icon and no enabling rule of its own. init sets its label and tooltip,
 * and each invocation calls the panel's addIsrRetenido.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Item of the federal tax drop-down that captures an ISR retention rate.
 */
final class AddIsrRetainedAction extends DefaultAction {
    /**
     * The same panel instance is shared with the other items of the federal tax drop-down.
     */
    final ImpuestosFoliosPanel owner;

    AddIsrRetainedAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(Action.NAME, "Agregar ISR Retenido por Tasa");
        putValue(Action.SHORT_DESCRIPTION, "Agregar ISR Retenido por Tasa");
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.owner.addIsrRetenido();
    }
}
