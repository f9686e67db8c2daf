/*
 * Action enabled while each selected annual-calculation row has a nonzero ISR charge; running it
 * calls the panel's deductIsrCharge with true. The enabled state is computed in initialize, and a
 * DescontarIsrCargoMismoEnabledListener built with this action is added to the table's selection
 * model.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Acción que configura la retención del ISR a cargo en el mismo ejercicio. Solo se habilita si todos los
 * registros seleccionados tienen ISR a cargo.
 */
final class DescontarIsrCargoMismoAction extends LicensedAction {
  final AnnualPayrollCalculationPanel controller;

  DescontarIsrCargoMismoAction(AnnualPayrollCalculationPanel controller) {
    super(controller.getAppContext().getLicense());
    this.controller = controller;
  }

  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());
    putValue(NAME, "Descontar ISR a Cargo en el Mismo Ejercicio");
    putValue(SHORT_DESCRIPTION, "Realizar configuración para la retención de ISR a cargo del mismo ejercicio");
    controller.getTable().getSelectionModel().addListSelectionListener(new DescontarIsrCargoMismoEnabledListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // An absent table or no selected rows returns false before the selected DTOs are fetched.
    if(controller.getTable()==null||controller.getTable().getSelectedRowCount()<=0){
      return false;
    }
    List<CalculoAnualNominaDto> selection = controller.getSelectedDtos();
    // A single row with zero ISR charge disables it; rows with 320.00 and 0 give false, rows with
    // 320.00 and 45.10 give true.
    for(CalculoAnualNominaDto dto:selection){
      if(NumericUtils.eqZero(dto.getIsrCargo())){
        return false;
      }
    }
    return true;
  }

  @Override
  protected void perform(ActionEvent e) {
    // True selects the same-year variant; DescontarIsrCargoSiguienteAction passes false to the
    // same panel method.
    controller.deductIsrCharge(true);
  }
}
