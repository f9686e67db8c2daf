/*
 * Swing action that uses the same text as its label and tooltip and, when triggered, calls
 * addIepsTrasladado on the owning taxes panel.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import javax.swing.Action;

final class AddIepsTransferredRateAction extends DefaultAction {
  final ImpuestosFoliosPanel owner;

  AddIepsTransferredRateAction(ImpuestosFoliosPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    // Sets no icon and no enabled rule, so the action stays enabled whatever the panel's state.
    putValue(Action.NAME, "Agregar IEPS Trasladado por Tasa");
    putValue(Action.SHORT_DESCRIPTION, "Agregar IEPS Trasladado por Tasa");
  }

  @Override
  protected void doAction(ActionEvent e) {
    this.owner.addIepsTrasladado();
  }
}
