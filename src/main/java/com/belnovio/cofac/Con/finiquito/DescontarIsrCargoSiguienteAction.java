/*
 * Uses the same enablement rule as the same-year deduction: getIsrCargo must be nonzero on every
 * selected row. Execution calls deductIsrCharge(false). The state is set in initialize, and a
 * DescontarIsrCargoSiguienteEnabledListener built with this action is added to the table's
 * selection model.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Acción que configura la retención del ISR a cargo en el siguiente ejercicio. Solo se habilita si todos los
 * registros seleccionados tienen ISR a cargo.
 */
final class DescontarIsrCargoSiguienteAction extends LicensedAction {
  final AnnualPayrollCalculationPanel controller;

  DescontarIsrCargoSiguienteAction(AnnualPayrollCalculationPanel controller) {
    super(controller.getAppContext().getLicense());
    this.controller = controller;
  }

  @Override
  public void initialize() {
    // Evaluated before the listener is registered, so a selection present at build time is
    // reflected immediately.
    setEnabled(isEnabledAfterAction());
    putValue(NAME, "Descontar ISR a Cargo en el Siguiente Ejercicio");
    putValue(SHORT_DESCRIPTION, "Realizar configuración para la retención de ISR a cargo de ejercicio anterior");
    controller.getTable().getSelectionModel().addListSelectionListener(new DescontarIsrCargoSiguienteEnabledListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // An empty selection or a missing table yields false before any DTO is read.
    if(controller.getTable()==null||controller.getTable().getSelectedRowCount()<=0){
      return false;
    }
    List<CalculoAnualNominaDto> selection = controller.getSelectedDtos();
    // Any selected row whose ISR charge equals zero disables the action for the whole selection.
    for(CalculoAnualNominaDto dto:selection){
      if(NumericUtils.eqZero(dto.getIsrCargo())){
        return false;
      }
    }
    return true;
  }

  @Override
  protected void perform(ActionEvent e) {
    // False is the value that distinguishes this action from the same-year one, which passes true.
    controller.deductIsrCharge(false);
  }
}
