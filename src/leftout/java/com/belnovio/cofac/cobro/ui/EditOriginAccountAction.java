/*
 * Button action that edits the account selected in CobroMultipleDialog's cuentaCombo. init sets
 * the tooltip and icon, the initial enabled state, and an EditCuentaItemListener on the combo;
 * each activation calls editCuenta.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public final class EditOriginAccountAction extends DefaultAction {

  final CobroMultipleDialog dialog;

  protected EditOriginAccountAction(CobroMultipleDialog dialog) {
    this.dialog = dialog;
  }

  public void init() {
    putValue(Action.SHORT_DESCRIPTION, "Modificar la cuenta de origen");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage(
        "com/famfamfam/silk/page_edit.png"));
    setEnabled(checkEnabled());
    dialog.cuentaCombo.addItemListener(new EditCuentaItemListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Index 0 is the blank placeholder with id 0, so the action is enabled only for a real
    // account, which editCuenta needs.
    return dialog.cuentaCombo.getSelectedIndex() > 0;
  }

  protected void doAction(ActionEvent ev) {
    dialog.editCuenta();
  }
}
