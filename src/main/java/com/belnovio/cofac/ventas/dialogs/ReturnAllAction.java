/*
 * F3 action that calls returnAll on the owning ExchangeReturnDialog. The owner is also passed to
 * VentaDependentAction, and init sets the label, tooltip and icon before running the superclass
 * init.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ReturnAllAction extends VentaDependentAction {

  final ExchangeReturnDialog owner2;

  ReturnAllAction(ExchangeReturnDialog owner) {
    super(owner);
    this.owner2 = owner;
  }

  @Override
  public void init() {
    putValue(NAME, "F3 Devolver Todo");
    putValue(SHORT_DESCRIPTION, "Marca todo para su devolución");
    putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/list-remove.png"));
    super.init();
  }

  @Override
  protected void doAction(ActionEvent e) {
    this.owner2.returnAll();
  }
}
