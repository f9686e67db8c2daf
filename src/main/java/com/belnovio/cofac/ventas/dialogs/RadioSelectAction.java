/*
 * Action that hands its radio button to the owning InvoiceSalesDialog's selectOption. init leaves
 * the name, icon and accelerator unset.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.JRadioButton;

final class RadioSelectAction extends DefaultAction {
  JRadioButton radioButton;
  final InvoiceSalesDialog owner;
  RadioSelectAction(InvoiceSalesDialog m, JRadioButton radioButton){
    owner=m;
    this.radioButton = radioButton;
  }
  public void init() {}

  protected void doAction(ActionEvent actionEvent) {
    owner.selectOption(radioButton);
  }
}
