/*
 * Shows the payroll concept details of the selected annual-calculation row through showDetails. It
 * is enabled only with an editable context and exactly one selected row. The state is re-evaluated
 * on update calls, since the action registers itself as an observer of the panel, and through a
 * VerDetallesEnabledListener added to the table's selection model.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Acción que sirve para mostrar los detalles de los conceptos de nómina del registro seleccionado.
 */
class VerDetallesAction extends LicensedAction implements Observer {
  final AnnualPayrollCalculationPanel controller;

  VerDetallesAction(AnnualPayrollCalculationPanel controller) {
    super(controller.getAppContext().getLicense());
    this.controller = controller;
  }

  @Override
  protected void initialize() {
    // Computed before registering as an observer, so the first state does not wait for a
    // notification.
    setEnabled(isEnabledAfterAction());
    controller.registerObserver(this);
    putValue(NAME, "Ver Detalles");
    putValue(SHORT_DESCRIPTION, "Mostrar detalles de los conceptos de nómina");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
    controller.getTable().getSelectionModel().addListSelectionListener(new VerDetallesEnabledListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Requires exactly one selected row; two selected rows, or a non-editable context, disable it.
    return controller.getContext().isEditable() && controller.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void perform(ActionEvent e) {
    controller.showDetails();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
