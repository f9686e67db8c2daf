/*
 * Action labelled Cancelar that, when fired, returns the owning ClienteDialog to its list through
 * volverAListado. init sets its label, tooltip and icon image before use.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CancelarAction2 extends DefaultAction {
  final ClienteDialog owner;

  CancelarAction2(ClienteDialog owner) {
    this.owner = owner;
  }

  public void init() {
    putValue(NAME, "Cancelar");
    putValue(SHORT_DESCRIPTION, "Cancela la creación/modificación del cliente");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.volverAListado();
  }
}
