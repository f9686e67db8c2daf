/*
 * An action that removes the selected entries from the owner's receiveRejectedUsers list by
 * calling removeRejectedReceiveUser. init sets the label, tooltip and icon, computes the initial
 * enabled state, and hooks a SelectionStateListener to the list's selection model.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveUserAction extends DefaultAction {
  final MailAccountAccessDialog owner;

  RemoveUserAction(MailAccountAccessDialog v) {
    this.owner = v;
  }

  protected void init() {
    putValue(Action.NAME, "Quitar");
    putValue(Action.SHORT_DESCRIPTION,
      "Quitar usuario rechazado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    setEnabled(checkEnabled());

    owner.receiveRejectedUsers.getSelectionModel().addListSelectionListener(new SelectionStateListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    if (owner.receiveRejectedUsers.getSelectedIndices().length > 0) {
      // Disabled when nothing is selected or when the single selected entry has id 0; with two or
      // more entries selected it stays enabled, even if one of them has id 0.
      if (owner.receiveRejectedUsers.getSelectedIndices().length == 1 && ((NamedObject) owner.receiveRejectedUsers.getSelectedValue()).getId() == 0) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  protected void doAction(ActionEvent e) {
    owner.removeRejectedReceiveUser();
  }
}
