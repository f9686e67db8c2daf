/*
 * Toolbar action that deletes the single remote user selected in the panel's users table by
 * calling the panel's deleteSelectedUser.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteRemoteUserAction extends DefaultAction {

  final RemoteUsersCatalog panel;

  DeleteRemoteUserAction(RemoteUsersCatalog panel) {
    this.panel = panel;
  }

  @Override
  public void init() {
    // The enabled state is computed before the selection listener is attached, so the button
    // starts correct even before any selection event.
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Eliminar");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar el Usuario Remoto");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    panel.usersTable.getSelectionModel().addListSelectionListener(new TemplateRowListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Enabled only when exactly one row is selected; zero or several selected users disable it.
    return panel.usersTable.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent ae) {
    panel.deleteSelectedUser();
  }
}
