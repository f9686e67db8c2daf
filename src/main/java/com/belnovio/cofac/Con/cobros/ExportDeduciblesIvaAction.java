/*
 * Menu entry that asks the panel's exportFlowReport for deducible payments only by passing true,
 * whereas the all-payments IVA entry passes false.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportDeduciblesIvaAction extends DefaultAction {

    final EgresosRealizadosPanel controller;

    ExportDeduciblesIvaAction(EgresosRealizadosPanel controller) {
        super();
        this.controller = controller;
    }

    public void init() {
        putValue(Action.NAME, "Solo Deducibles");
        putValue(Action.SHORT_DESCRIPTION, "Exporta solo pagos deducibles");
    }

    protected void doAction(ActionEvent e) {
        // true limits the export to deducible payments.
        controller.exportFlowReport(true);
    }
}
