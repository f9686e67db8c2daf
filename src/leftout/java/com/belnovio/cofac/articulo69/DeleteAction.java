/*
 * Toolbar action that forwards to the owner's deleteAddenda; init sets its label and icon and
 * recomputes enablement whenever the period combo fires or the tree selection changes.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteAction extends DefaultAction {
  final PeriodoNominaService owner;

  DeleteAction(final PeriodoNominaService owner) {
    this.owner = owner;
  }

  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Eliminar Elemento");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar el elemento seleccionado (y todos sus elementos hijo)");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout_delete.png"));
    owner.periodCombo.addActionListener(event -> setEnabled(checkEnabled()));
    owner.tree.addTreeSelectionListener(event -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    // Needs a chosen period and exactly one selected tree row that is not row 0, so the top row
    // can never be deleted through this action.
    return owner.periodCombo.getSelectedItem() != null && owner.tree.getSelectionCount() == 1
        && !owner.tree.isRowSelected(0);
  }

  protected void doAction(final ActionEvent e) {
    owner.deleteAddenda();
  }
}
