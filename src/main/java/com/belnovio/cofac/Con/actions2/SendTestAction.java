/*
 * Toolbar action that asks the e-mail account panel to send a test message through the selected
 * account. init sets the first enabled flag, name, tooltip and icon. It then registers a
 * SelectionEnabledListener so the flag follows the table selection. doAction delegates to
 * sendTestEmail.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Sends a test e-mail through the selected account. It is enabled only while exactly one table
 * row is selected.
 */
final class SendTestAction extends DefaultAction {

  final EmailAccountPanel owner;

  SendTestAction(EmailAccountPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Probar");
    putValue(Action.SHORT_DESCRIPTION, "Enviar un correo de prueba con la cuenta seleccionada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    // The listener is added after the first setEnabled, so the flag is correct before the first
    // selection change.
    owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // A null table counts as disabled. Zero or several selected rows also disable the action.
    return owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.sendTestEmail();
  }
}
