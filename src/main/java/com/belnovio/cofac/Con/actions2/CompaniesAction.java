/*
 * Swing action labelled "Empresas" that calls openSettings() on its EmailAccountPanel. init() sets
 * the starting enabled state, then hooks the table's selection model so that state keeps following
 * the selection.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Enabled only while exactly one table row is selected.
 */
final class CompaniesAction extends DefaultAction {

  final EmailAccountPanel panel;

  CompaniesAction(EmailAccountPanel panel) {
    super();
    this.panel = panel;
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Empresas");
    putValue(Action.SHORT_DESCRIPTION, "Estable el listado de empresas que tienen permisos de utilizar ésta cuenta");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_suit.png"));
    // Re-evaluates checkEnabled() on every selection change.
    panel.getTable().getSelectionModel().addListSelectionListener(new EnabledOnSelectionListener(CompaniesAction.this));

  }

  @Override
  protected boolean checkEnabled() {
    // Zero rows and multi-row selections both disable the action; for example, two selected rows
    // give a count of 2, so this returns false.
    return panel.getTable().getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent event) {
    panel.openSettings();
  }
}
