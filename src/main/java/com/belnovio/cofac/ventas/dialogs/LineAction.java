/*
 * Action tied to one tab position: firing it makes the owning PaymentDialog select the tab at the
 * stored index. init sets nothing.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class LineAction extends DefaultAction {
  int index;
  final PaymentDialog owner;

  LineAction(PaymentDialog dialog, int index) {
    owner = dialog;
    this.index = index;
  }

  public void init() {

  }

  protected void doAction(ActionEvent e) {
    owner.selectTab(index);
  }
}
