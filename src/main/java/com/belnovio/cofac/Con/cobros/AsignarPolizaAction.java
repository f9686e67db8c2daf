/*
 * Controls the action that manually assigns an accounting póliza to the bank movement selected in
 * the controller's table. The action is enabled only when a company is selected and exactly one
 * row is selected that has no póliza yet. That state is recomputed in three places: at
 * initialization, after each settled selection change, and on every observer notification from the
 * controller. Running the action only delegates to the controller's assignPoliza.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AsignarPolizaAction extends LicensedAction implements Observer {

  final BankMovementPanel controller;

  AsignarPolizaAction(final BankMovementPanel controller) {
    super(controller.getSession().getLicense());
    this.controller = controller;
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    this.controller.registerObserver(this);
    putValue(Action.NAME, "Asigar Póliza");
    putValue(Action.SHORT_DESCRIPTION,
             "Asignar manualmente una póliza "
             + "contable al movimiento bancario seleccionado");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/arrow_right.png"));
    this.controller.getTable().getSelectionModel().addListSelectionListener(e -> {
      // Events fired while the selection is still changing are skipped, so enablement is
      // recomputed once per settled selection.
      if (!e.getValueIsAdjusting()) {
        setEnabled(isEnabledAfterAction());
      }
    });
  }

  @Override
  protected void perform(final ActionEvent evt) {
    this.controller.assignPoliza();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // The table null check comes before getSelectedRowCount so the chain never dereferences a
    // missing table. A polizaId of 0 is taken as having no póliza, so rows that already have one
    // keep the action disabled.
    return this.controller.getContext().isEmpresaSelected()
           && this.controller.getTable() != null
           && this.controller.getTable().getSelectedRowCount() == 1
           && this.controller.getSelectedDto().getPolizaId() == 0;
  }

  @Override
  public void update(final Observable o, final Object obj) {
    this.setEnabled(isEnabledAfterAction());
  }
}
