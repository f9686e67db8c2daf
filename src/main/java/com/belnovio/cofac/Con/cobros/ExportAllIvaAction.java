/*
 * Menu entry that asks the panel's exportFlowReport to cover all payments by passing false; the
 * deducible-only IVA entry passes true to the same method.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportAllIvaAction extends DefaultAction {

    final EgresosRealizadosPanel controller;

    ExportAllIvaAction(EgresosRealizadosPanel controller) {
        super();
        this.controller = controller;
    }

    public void init() {
        putValue(Action.NAME, "Incluir Todos");
        putValue(Action.SHORT_DESCRIPTION, "Exporta todos los pagos");
    }

    protected void doAction(ActionEvent e) {
        // false here means no restriction to deducible payments.
        controller.exportFlowReport(false);
    }
}
