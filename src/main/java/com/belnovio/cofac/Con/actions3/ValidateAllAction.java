/*
 * Menu entry for validating every CFDI matched by the view's upper filter. Firing it calls the
 * owning view's notImplemented with false, where ValidateSelectedAction passes true, and its
 * enabled state is never changed here.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ValidateAllAction extends DefaultAction {
  final RetencionPagoRecibidaView owner;

  ValidateAllAction(final RetencionPagoRecibidaView _owner) {
    super();
    owner = _owner;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Validar Todo Utilizando el Filtro Superior");
    putValue(Action.SHORT_DESCRIPTION,
        "Validar los CFDI's que se encuentren en sistema según en el filtro " +
            "superior");
  }

  @Override
  protected void doAction(final ActionEvent evt) {
    owner.notImplemented(false);
  }
}
