/*
 * Action enabled while every selected annual-calculation row has a nonzero ISR in favour; running
 * it calls the panel's refundIsrFavor with false. The state is set once in initialize, and a
 * TableSelectionListener built with this action is added to the table's selection model. Its
 * enablement rule matches CompensarIsrFavorAction, so the two are enabled for exactly the same
 * selections.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Acción que configura el reintegro al trabajador del ISR retenido en exceso en el siguiente ejercicio. Solo se
 * habilita si todos los registros seleccionados tienen ISR a favor.
 */
final class ReintegrarIsrFavorAction extends LicensedAction {
    final AnnualPayrollCalculationPanel controller;

    ReintegrarIsrFavorAction(AnnualPayrollCalculationPanel controller) {
        super(controller.getAppContext().getLicense());
        this.controller = controller;
    }

    @Override
    public void initialize() {
        // Evaluated before the listener is registered, so a selection that already exists counts
        // from the start.
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Reintegrar ISR a Favor en el Siguiente Ejercicio");
        putValue(SHORT_DESCRIPTION, "Realizar configuración para reintegrar ISR retenido en exceso al trabajador solo si no ha sido enterado al SAT");
        controller.getTable().getSelectionModel().addListSelectionListener(new TableSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // No table or no selected rows disables the action before the DTOs are read.
        if (controller.getTable() == null || controller.getTable().getSelectedRowCount() <= 0) {
            return false;
        }
        List<CalculoAnualNominaDto> selection = controller.getSelectedDtos();
        // One zero ISR-in-favour row disables the whole selection; amounts of 80.00 and 0.00 give
        // false.
        for (CalculoAnualNominaDto dto : selection) {
            if (NumericUtils.eqZero(dto.getIsrFavor())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void perform(ActionEvent e) {
        // Passes false to refundIsrFavor; the meaning of the flag is defined by the panel method.
        controller.refundIsrFavor(false);
    }
}
