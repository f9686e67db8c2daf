/*
 * Edit action tied to the mass payment dialog's cuentaEmisoraCombo. It is enabled only while the
 * selection is past the first entry, re-checked by a listener added in init. Triggering it calls
 * the owner's modificarCuenta.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditSourceAccountAction22 extends DefaultAction {final MassPaymentDialog owner;

protected EditSourceAccountAction22(MassPaymentDialog owner) { this.owner = owner; }

public void init() {
  putValue("ShortDescription", "Modificar la cuenta de origen");
  putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
  // Computed before the listener is attached so the starting state reflects the current selection.
  setEnabled(checkEnabled());
  this.owner.cuentaEmisoraCombo.addItemListener(new EditSourceAccountEnabler(this));
}

/**
 * An index of -1, meaning no selection, also yields false.
 */
@Override
protected boolean checkEnabled() {
  // the first entry of the combo is not an account
  return this.owner.cuentaEmisoraCombo.getSelectedIndex() > 0;
}

protected void doAction(ActionEvent e) {
  this.owner.modificarCuenta();
} }
