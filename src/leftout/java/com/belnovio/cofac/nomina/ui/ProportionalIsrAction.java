/*
 * Menu action that starts the annual ISR calculation through the panel's startCalculationAtRate.
 * Its enabled state depends only on edit permission. That state is set once in init, because the
 * action registers no observer or listener.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ProportionalIsrAction extends BaseAction {
    final AnnualPayrollPanel panel;

    ProportionalIsrAction(AnnualPayrollPanel panel) {
        super(panel.getSecurity().getRootAction());
        this.panel = panel;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Cálculo Proporcional (a la última fecha de pago de nómina)");
        putValue(Action.SHORT_DESCRIPTION, "Realizar cálculo anual de ISR tomando la tarifa anual proporcional");
    }

    @Override
    protected boolean checkEnabled() {
        // Table selection is ignored, so the action is available even with no rows selected.
        return panel.getPermissions().canEdit();
    }

    @Override
    public void doAction(ActionEvent ev) {
        panel.startCalculationAtRate();
    }
}
