/*
 * Toolbar action that asks the owning PeriodoNominaService to clone an addenda, enabled only while
 * the period combo has a selected item; init must run to set its label, icon and listener.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CloneAction extends DefaultAction {
  final PeriodoNominaService owner;

  CloneAction(final PeriodoNominaService owner) {
    this.owner = owner;
  }

  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Clonar");
    putValue(Action.SHORT_DESCRIPTION, "Clona");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_relationship.png"));
    // Every action event from the combo re-evaluates enablement, so the button greys out as soon
    // as the selection becomes null.
    owner.periodCombo.addActionListener(event -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    return owner.periodCombo.getSelectedItem() != null;
  }

  protected void doAction(final ActionEvent e) {
    owner.cloneAddenda();
  }
}
