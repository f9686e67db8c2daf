/*
 * F8 action for ExchangeReturnDialog that lowers by one the quantity to return against the
 * quantity still to be delivered, through the owner's subtractVirtualQuantity. It sets its display
 * values before the single-selection superclass initialises.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DecreaseDeliveryAction extends SingleSelectionAction {
  final ExchangeReturnDialog owner;
  DecreaseDeliveryAction(ExchangeReturnDialog m){
    super(m);
    owner=m;
  }
  @Override
  public void init() {
    putValue(Action.NAME, "F8 -Por Entregar");
    putValue(Action.SHORT_DESCRIPTION, "Disminuye en 1 la cantidad a devolver sobre la cantidad por entregar");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
    super.init();
  }
  protected void doAction(ActionEvent actionEvent) {
    owner.subtractVirtualQuantity();
  }
}
