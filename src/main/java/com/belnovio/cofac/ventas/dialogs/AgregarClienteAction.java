/*
 * Action that asks its owning ClienteDialog to add a customer when fired. init sets its label,
 * tooltip and icon, and doAction delegates to agregarCliente.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AgregarClienteAction extends DefaultAction {
  final ClienteDialog owner;

  AgregarClienteAction(ClienteDialog owner) {
    this.owner = owner;
  }

  public void init() {
    putValue(NAME, "Agregar Cliente");
    putValue(SHORT_DESCRIPTION, "Agregar nuevo cliente");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_add.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.agregarCliente();
  }
}
