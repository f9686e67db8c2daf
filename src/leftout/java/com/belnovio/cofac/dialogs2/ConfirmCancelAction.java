/*
 * A Swing action shown as "Confirmar (Cancelarlos)" with a tooltip and an accept icon, all set in
 * init. Triggering it only passes the command string "Confirmar" to the owning CancelCfdiDialog's
 * performAction, leaving all handling to the owner.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class ConfirmCancelAction extends DefaultAction {

  final CancelCfdiDialog owner;

  ConfirmCancelAction(CancelCfdiDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  protected void init() {
    this.putValue(NAME, "Confirmar (Cancelarlos)");
    this.putValue(SHORT_DESCRIPTION, "Confirmar la cancelación de los CFDIs seleccionados");
    this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
  }

  @Override
  public void doAction(ActionEvent event) {
    owner.performAction("Confirmar");
  }
}
