/*
 * F9 action for ExchangeReturnDialog that asks the owner to assign the quantities manually. The
 * owner is also passed to the SingleSelectionAction superclass.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AssignAction extends SingleSelectionAction {
  final ExchangeReturnDialog owner;
  AssignAction(ExchangeReturnDialog m){
    super(m);
    owner=m;
  }
  @Override
  public void init() {
    putValue(Action.NAME, "F9 Asignar");
    putValue(Action.SHORT_DESCRIPTION, "Asigna las cantidades directamente");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_right.png"));
    // Called after the values are set, so the superclass initialisation runs with the name,
    // tooltip and icon already in place.
    super.init();
  }
  protected void doAction(ActionEvent actionEvent) {
    owner.assignManually();
  }
}
