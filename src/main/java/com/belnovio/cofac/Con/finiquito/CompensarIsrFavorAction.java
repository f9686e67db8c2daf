/*
 * Menu action that is enabled while every selected annual-calculation row has a nonzero ISR in
 * favour, and that calls the panel's compensateIsrFavor when run. Its state is computed once in
 * initialize. A CompensarIsrFavorEnabledListener built with this action is then added to the
 * table's selection model.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Acción que configura la compensación del ISR a favor. Solo se habilita si todos los
 * registros seleccionados tienen ISR a favor.
 */
final class CompensarIsrFavorAction extends LicensedAction {
    final AnnualPayrollCalculationPanel controller;

    CompensarIsrFavorAction(AnnualPayrollCalculationPanel controller) {
        super(controller.getAppContext().getLicense());
        this.controller = controller;
    }

    @Override
    public void initialize() {
        // Sets the starting state before the listener is attached, so a selection that already
        // exists is taken into account.
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Compensar ISR a Favor");
        putValue(SHORT_DESCRIPTION, "Realizar configuración para compensar ISR a favor");
        controller.getTable().getSelectionModel().addListSelectionListener(new CompensarIsrFavorEnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // A missing table or an empty selection returns false before getSelectedDtos is consulted.
        if (controller.getTable() == null || controller.getTable().getSelectedRowCount() <= 0) {
            return false;
        }
        List<CalculoAnualNominaDto> selection = controller.getSelectedDtos();
        // One row whose ISR in favour is zero by NumericUtils.eqZero is enough to disable the
        // action; rows with 150.00 and 0.00 give false, while 150.00 and 12.50 give true.
        for (CalculoAnualNominaDto dto : selection) {
            if (NumericUtils.eqZero(dto.getIsrFavor())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void perform(ActionEvent e) {
        controller.compensateIsrFavor();
    }
}
