/*
 * Swing action that asks its owning BankAccountPanel to add a client or supplier account; this
 * class only sets the label, tooltip and enabled state.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class AddAccountAction
  extends DefaultAction
{
  final BankAccountPanel owner;
  
  AddAccountAction(BankAccountPanel owner)
  {
    this.owner = owner;
  }
  
  protected void init()
  {
    // Enabled state is read once here; nothing in this class updates it later.
    setEnabled(checkEnabled());
    putValue("Name", "Agregar Cuenta de Cliente/Proveedor");
    putValue("ShortDescription", "Agregar una nueva cuenta bancaria de proveedor");
  }
  
  protected void doAction(ActionEvent e)
  {
    this.owner.addClientSupplierAccount();
  }
}
