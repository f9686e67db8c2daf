/*
 * Licensed edit action for a paged panel. It runs the panel's double-click handler, and it is
 * enabled only when a company is selected and exactly one row is selected. It follows company
 * changes through the panel's observers and row changes through TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class SingleRowObservingAction extends LicensedAction implements Observer {

  public SingleRowObservingAction(PojoPagedPanel panel) {

    // The license comes from the panel's UpdateBase at construction, so the panel's Spring context
    // must already be set.
    super(panel.getUpdateBase().getLicense());
    this.panel = panel;
  }

  @Override
  protected void initialize() {

    setEnabled(isEnabledAfterAction());
    panel.registerObserver(this);
    putValue(Action.NAME, panel.getEditText());
    putValue(Action.SHORT_DESCRIPTION, panel.getEditDescription());
    putValue(Action.SMALL_ICON, panel.getEditIcon());
    panel.addListener("TABLE_ROW_SELECTION", new SelectionEnableListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {

    // The order matters: the company check runs first, and the null check guards the table before
    // its selected row count is read.
    return panel.getAppContext().hasCompanySelected() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
  }

  @Override
  protected void perform(ActionEvent event) {

    panel.onDoubleClick();
  }

  @Override
  public void update(Observable o, Object arg) {

    setEnabled(isEnabledAfterAction());
  }

  final PojoPagedPanel panel;
}
