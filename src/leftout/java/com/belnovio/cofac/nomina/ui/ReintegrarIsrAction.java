/*
 * Menu action that sets up reintegration of excess withheld ISR to the worker in the following
 * fiscal year by calling the panel's configurarReintegro with false. It is enabled only while the
 * table exists, has a selection, and every selected calculation has a nonzero isrFavor.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;

final class ReintegrarIsrAction extends BaseAction {
    final AnnualPayrollPanel panel;

    ReintegrarIsrAction(AnnualPayrollPanel panel) {
        this.panel = panel;
        super(panel.getApplication().getLicenseInfo());
    }

    @Override
    public void initialize() {
        setEnabled(computeEnabled());
        putValue(NAME, "Reintegrar ISR a Favor en el Siguiente Ejercicio");
        putValue(SHORT_DESCRIPTION,
            "Realizar configuración para reintegrar ISR retenido en exceso al trabajador solo si no ha sido enterado al SAT");
        panel.getTable().getSelectionModel().addListSelectionListener(new CaptchaCallback2(ReintegrarIsrAction.this));
    }

    @Override
    protected boolean computeEnabled() {
        // Unlike the sibling actions, this check does not look at the session; a single selected
        // row with isrFavor at zero disables the action.
        if (panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0) {
            for (CalculoAnualNominaDto p : panel.getSelectedCalculos()) {
                if (NumericUtils.eqZero(p.getIsrFavor())) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    protected void performAction(ActionEvent ev) {
        panel.configurarReintegro(false);
    }
}
