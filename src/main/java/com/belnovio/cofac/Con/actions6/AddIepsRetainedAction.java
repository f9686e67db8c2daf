package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Has no icon and no enabled logic. The action stays enabled and delegates straight to addIepsRetenido.
 */
final class AddIepsRetainedAction extends DefaultAction {

    final ImpuestosFoliosPanel owner;

    AddIepsRetainedAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Agregar IEPS Retenido por Tasa");
        putValue(SHORT_DESCRIPTION, "Agregar IEPS Retenido por Tasa");

    }

    protected void doAction(ActionEvent e) {
        owner.addIepsRetenido();
    }
}
