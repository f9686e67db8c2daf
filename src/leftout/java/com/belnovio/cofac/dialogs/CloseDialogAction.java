/*
 * Swing action shown as "Cerrar" with an anchor icon that, when performed, calls close() on the
 * CloseableDialog it was built with.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Cierra el diálogo.
 */
public class CloseDialogAction extends DefaultAction {

  final CloseableDialog owner;

  /**
   * Owner must be non-null, since doAction calls it without a check.
   */
  protected CloseDialogAction(CloseableDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(javax.swing.Action.NAME, "Cerrar");
    putValue(javax.swing.Action.SHORT_DESCRIPTION, "Cerrar");
    putValue(javax.swing.Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/anchor.png"));
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.close();
  }

}
