/*
 * A button action labelled for adding an income rule. When it fires, it asks the owning accounting
 * rules panel to add one and ignores the event's details.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddIncomeRuleAction extends DefaultAction {

  final ReglasContabilidadPanel owner;

  AddIncomeRuleAction(ReglasContabilidadPanel owner) {
    this.owner = owner;
  }

  public void init() {
    putValue(Action.NAME, "Agregar Para Ingresos");
    putValue(Action.SHORT_DESCRIPTION, "Agregar nueva regla para ingresos realizados");
  }

  protected void doAction(ActionEvent e) {
    owner.agregarReglaIngreso();
  }
}
