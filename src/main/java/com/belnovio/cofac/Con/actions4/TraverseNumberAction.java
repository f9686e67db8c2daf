/*
 * Action that renumbers a selected range of vouchers through the panel's shiftPolizaNumbers. It is
 * enabled for a licensed user with at least one selected row and re-checked on each change in the
 * table's selection model.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para recorrer el número de un rango de pólizas seleccionadas.
 */
final class TraverseNumberAction extends DefaultAction {
  final PolizaListPanel owner;

  TraverseNumberAction(PolizaListPanel owner) {
    this.owner = owner;
    super();
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    this.putValue(Action.NAME, "Recorrer Número");
    this.putValue(Action.SHORT_DESCRIPTION, "Recorrer el número de un rango de pólizas seleccionadas (todas deben ser del mismo tipo y mismo periodo)");
    // getTable() is dereferenced here without a check, so the table must exist before init runs,
    // even though checkEnabled allows for a null table.
    owner.getTable().getSelectionModel().addListSelectionListener(new CheckEnabledSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() > 0;
  }

  @Override
  protected void doAction(ActionEvent event) {
      owner.shiftPolizaNumbers();
  }
}
