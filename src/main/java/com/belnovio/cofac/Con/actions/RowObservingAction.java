/*
 * Edit action for a paged panel. It runs the same handler as a double click on a row, and it is
 * enabled only when a company is selected and exactly one table row is selected.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class RowObservingAction extends DefaultAction implements Observer {

  public RowObservingAction(PojoPagedPanel panel) {

    this.panel = panel;
  }


  @Override
  protected void init() {

    setEnabled(checkEnabled());
    // The action follows company changes through the panel's observers and row changes through the
    // TABLE_ROW_SELECTION listener.
    panel.registerObserver(this);
    putValue(Action.NAME, panel.getEditText());
    putValue(Action.SHORT_DESCRIPTION, panel.getEditDescription());
    putValue(Action.SMALL_ICON, panel.getEditIcon());
    panel.addListener("TABLE_ROW_SELECTION", new EnabledStateListener(this));
  }

  @Override
  protected boolean checkEnabled() {

    // The action stays disabled when no row or more than one row is selected, and also before the
    // table exists.
    return panel.getAppContext().hasCompanySelected() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent event) {

    panel.onDoubleClick();
  }

  @Override
  public void update(Observable o, Object arg) {

    setEnabled(checkEnabled());
  }

  final PojoPagedPanel panel;
}
