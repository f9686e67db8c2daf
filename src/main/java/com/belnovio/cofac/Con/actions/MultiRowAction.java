/*
 * Delete action for a pageable table. It takes its label from the owner, calls deleteSelected, and
 * is enabled whenever at least one row is selected.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MultiRowAction extends DefaultAction {

  public MultiRowAction(PageableTablePanel owner) {

    this.owner = owner;
  }

  @Override
  protected void init() {

    setEnabled(checkEnabled());
    putValue(Action.NAME, owner.getDeleteText());
    putValue(Action.SHORT_DESCRIPTION, owner.getDeleteTooltip());
    putValue(Action.SMALL_ICON, owner.getDeleteIcon());
    // Re-checks the enabled state on each TABLE_ROW_SELECTION event that the owner fires.
    owner.addListener("TABLE_ROW_SELECTION", new RefreshEnabledListener(this));
  }

  @Override
  protected boolean checkEnabled() {

    // The null check keeps the action disabled until the owner's table exists.
    return owner.getTable() != null && owner.getTable().getSelectedRowCount() > 0;
  }

  @Override
  protected void doAction(ActionEvent e) {

    owner.deleteSelected();
  }

  final PageableTablePanel owner;
}
