/*
 * Action "Pegar" that asks its PolizaPanel owner to paste movements from the clipboard into the
 * policy. It is enabled only when the owner reports that the policy is not closed, and doAction
 * delegates to pasteMovimientos.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

final class PasteMovimientosAction extends DefaultAction {
  final PolizaPanel owner;
  PasteMovimientosAction(PolizaPanel owner) {
    // set before the superclass constructor, which calls init()
    this.owner = owner;
    super();
  }
  @Override
  protected void init() {
    setEnabled(checkEnabled());
    // Because the keystroke string uses "released", the accelerator fires when Y is released while
    // Ctrl is held, not when the key is pressed.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl released Y"));
    putValue(NAME, "Pegar");
    putValue(SHORT_DESCRIPTION, "Pegar movimientos a la póliza desde el portapapeles, si existen");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_link.png"));
  }
  @Override
  protected boolean checkEnabled() {
    return !owner.isCerrada();
  }
  @Override
  protected void doAction(ActionEvent actionEvent) {
    owner.pasteMovimientos();
  }
}
