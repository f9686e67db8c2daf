/*
 * Button action that edits the receiving bank account in CobroDialog2. init sets the tooltip and
 * icon, sets the enabled state from the account combo, and registers a CuentaItemListener on that
 * combo; each activation calls modificarCuenta.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para editar la cuenta receptora del cobro
 *
 */
@SuppressWarnings("serial")
public final class EditDestinationAccountAction extends DefaultAction {

  final CobroDialog2 dialog;

  protected EditDestinationAccountAction(CobroDialog2 dialog) {
    this.dialog = dialog;
  }

  public void init() {
    putValue(Action.SHORT_DESCRIPTION, "Modificar la cuenta destino");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
    setEnabled(checkEnabled());
    dialog.cuentaReceptoraCombo.addItemListener(new CuentaItemListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Index 0 is the blank entry, so the action is enabled only while a real account is selected.
    return dialog.cuentaReceptoraCombo.getSelectedIndex() > 0;
  }

  protected void doAction(ActionEvent ev) {
    dialog.modificarCuenta();
  }
}
