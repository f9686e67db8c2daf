/*
 * Action on the annual payroll calculation panel that runs the full-year income tax calculation
 * using the complete annual rate table. This class registers no observer or listener and sets its
 * enabled state only in initialize, from whether the calculation model is ready.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ActionEvent;

import com.belnovio.cofac.ui.LicensedAction;

class FullCalculationAction extends LicensedAction {
    FullCalculationAction(AnnualPayrollCalculationPanel panel) {
        this.panel = panel;
        super(panel.getContext().getLicense());
    }

    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "C\u00e1lculo Completo (implica todas las n\u00f3minas del a\u00f1o calculadas)");
        putValue(SHORT_DESCRIPTION, "Realizar c\u00e1lculo anual de ISR tomando la tarifa anual completa");
    }

    protected boolean isEnabledAfterAction() {
        return panel.getCalculoModel().isReady();
    }

    public void perform(ActionEvent e) {
        panel.calculateFull();
    }

    final AnnualPayrollCalculationPanel panel;
}
