/*
 * Supplies the label, tooltip and disk icon for the server password Save button. When it fires, it
 * calls the owning panel's savePassword and ignores the event.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SavePasswordAction extends DefaultAction {

  final ServerPasswordPanel owner;

  SavePasswordAction(ServerPasswordPanel owner) {
    this.owner = owner;
  }

  public void init() {
    putValue(Action.NAME, "Guardar");
    putValue(Action.SHORT_DESCRIPTION, "Guardar los cambios");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.savePassword();
  }
}
