/*
 * Entry that validates the CFDIs selected in the owning view by calling notImplemented with true.
 * It is enabled with an active session and at least one selected row, and
 * ValidateSelectedListener, attached to TABLE_ROW_SELECTION, reruns that check after each
 * selection change.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ValidateSelectedAction extends DefaultAction {
  final RetencionPagoRecibidaView owner;

  ValidateSelectedAction(final RetencionPagoRecibidaView _owner) {
    super();
    owner = _owner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Validar solo CFDI's Seleccionados");
    putValue(Action.SHORT_DESCRIPTION, "Validar los CFDI's seleccionados");
    owner.addListener("TABLE_ROW_SELECTION",
        new ValidateSelectedListener(this));
  }

  @Override
  protected void doAction(final ActionEvent evt) {
    owner.notImplemented(true);
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getSession().isActive()
        && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() > 0;
  }
}
