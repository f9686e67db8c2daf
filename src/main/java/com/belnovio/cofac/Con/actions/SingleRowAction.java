/*
 * Edit action for a pageable table. It takes its label from the owner, calls onEdit, and is
 * enabled only when exactly one row is selected.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SingleRowAction extends DefaultAction {

  public SingleRowAction(PageableTablePanel owner) {

    this.owner = owner;
  }

  @Override
  protected void init() {

    setEnabled(checkEnabled());
    putValue(Action.NAME, owner.getEditText());
    putValue(Action.SHORT_DESCRIPTION, owner.getEditTooltip());
    putValue(Action.SMALL_ICON, owner.getEditIcon());
    // Re-checks the enabled state on each TABLE_ROW_SELECTION event from the owner.
    owner.addListener("TABLE_ROW_SELECTION", new EnabledPropertyListener(this));
  }

  @Override
  protected boolean checkEnabled() {

    // Zero or several selected rows disable the action, and so does a table that does not exist
    // yet.
    return owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent e) {

    owner.onEdit();
  }

  final PageableTablePanel owner;
}
