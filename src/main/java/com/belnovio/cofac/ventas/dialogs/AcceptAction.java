/*
 * Swing action that accepts a NuevaFacturaDialog on Ctrl+Enter by calling its confirm method. init
 * sets the enabled state from checkEnabled and fills in the label, tooltip, icon and accelerator.
 * doAction only delegates, so the accept logic lives in the owner.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

final class AcceptAction extends DefaultAction {
  final NuevaFacturaDialog owner;
  AcceptAction(NuevaFacturaDialog m){
    owner=m;
  }
  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Ctrl+Enter - Aceptar");
    putValue(Action.SHORT_DESCRIPTION, "Generar el CFDI y realizar las acciones indicadas");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control pressed ENTER"));
  }
  protected void doAction(ActionEvent actionEvent) {
    owner.confirm();
  }
}
