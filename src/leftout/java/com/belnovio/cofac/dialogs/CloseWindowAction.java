/*
 * Swing action shown as "Cerrar" that, when performed, calls hideDialog() on its LogDialog; it
 * starts disabled, so it cannot fire until setEnabled(true) is called on it.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Cierra la ventana.
 */
public class CloseWindowAction extends DefaultAction {

  final LogDialog owner;

  protected CloseWindowAction(LogDialog owner) {
    super();
    this.owner = owner;
  }

  protected void init() {
    // Disabled at setup, unlike CloseDialogAction.
    this.setEnabled(false);
    putValue(javax.swing.Action.NAME, "Cerrar");
    putValue(javax.swing.Action.SHORT_DESCRIPTION, "Cerrar");
    putValue(javax.swing.Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/anchor.png"));
  }

  protected void doAction(ActionEvent ae) {
    owner.hideDialog();
  }

}
