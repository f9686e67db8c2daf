/*
 * Swing action that removes the payment row selected in its owning dialog and is enabled only
 * while exactly one row of the payment table is selected; init sets its label, tooltip and icon,
 * evaluates the enabled state once, and registers a selection listener on the table so the state
 * can be rechecked.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CancelAction extends DefaultAction {
  final PrimaVacacionalDialog owner;

  CancelAction(
      PrimaVacacionalDialog owner
  ) {
    this.owner = owner;
  }

  protected void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Eliminar");
    putValue(Action.SHORT_DESCRIPTION, "Cancela el pago de la prima vacional");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_delete.png"));
    owner.paymentTable.getSelectionModel().addListSelectionListener(new CancelSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Zero rows or a multi-row selection both disable the action, so removeSelectedPayment is only
    // reached with one row chosen.
    return owner.paymentTable.getSelectedRowCount() == 1;
  }

  public void doAction(ActionEvent event) {
    owner.removeSelectedPayment();
  }
}
