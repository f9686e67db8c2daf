/*
 * Action labelled "Trabajadas" that asks its vacation dialog to add a manual payment for worked
 * vacation days. Its init sets only the label, tooltip and icon, with no enabled check or
 * selection listener.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class WorkedVacationAction extends DefaultAction {
  final VacationDialog owner;

  WorkedVacationAction(VacationDialog owner) {
    this.owner = owner;
  }

  protected void init() {
    putValue(Action.NAME, "Trabajadas");
    putValue(Action.SHORT_DESCRIPTION, "Programar el pago de vacaciones trabajadas");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));
  }

  public void doAction(ActionEvent event) {
    owner.addManualPayment();
  }
}
