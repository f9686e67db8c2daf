/*
 * Action that shows the owner's refresh text, tooltip and icon and calls the owner's refresh when
 * performed. It defines no enable check of its own.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class ExportAction extends DefaultAction {

  public ExportAction(PageableTablePanel owner) {

    this.owner = owner;
  }

  @Override
  protected void init() {

    putValue(Action.NAME, owner.getRefreshText());
    putValue(Action.SHORT_DESCRIPTION, owner.getRefreshTooltip());
    putValue(Action.SMALL_ICON, owner.getRefreshIcon());
  }

  @Override
  protected void doAction(ActionEvent e) {

    owner.refresh();
  }

  final PageableTablePanel owner;
}
