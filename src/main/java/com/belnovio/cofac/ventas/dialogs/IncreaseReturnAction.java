/*
 * F5 action that calls addRealQuantity on the owning ExchangeReturnDialog. The owner is also
 * passed to SingleSelectionAction, and init sets the label, tooltip and icon before running the
 * superclass init.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class IncreaseReturnAction extends SingleSelectionAction {

  final ExchangeReturnDialog owner;

  IncreaseReturnAction(ExchangeReturnDialog owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(NAME, "F5 +Entregado");
    putValue(SHORT_DESCRIPTION, "Aumenta en 1 la cantidad a devolver sobre la cantidad entregada");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
    super.init();
  }

  @Override
  protected void doAction(ActionEvent e) {
    this.owner.addRealQuantity();
  }
}
