/*
 * Toolbar action that removes an allowed user from the owner's receiveAllowedUsers list by calling
 * removeAllowedReceiveUser. A ToolbarSelectionEnabler registered on that list's selection model is
 * given this action.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RemoveAttributeAction2 extends DefaultAction {
  final MailAccountAccessDialog owner;

  RemoveAttributeAction2(MailAccountAccessDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  protected void init() {
    putValue(NAME, "Quitar");
    putValue(SHORT_DESCRIPTION, "Quitar usuario permitido");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    setEnabled(checkEnabled());
    owner.receiveAllowedUsers.getSelectionModel().addListSelectionListener(new ToolbarSelectionEnabler(this));
  }

  /**
   * The action is enabled for any non-empty selection except a single entry whose id is 0.
   * Selecting only that entry disables it, but selecting it together with another entry enables
   * it.
   */
  @Override
  protected boolean checkEnabled() {
    if (owner.receiveAllowedUsers.getSelectedIndices().length > 0) {
      if (owner.receiveAllowedUsers.getSelectedIndices().length == 1 && ((NamedObject) owner.receiveAllowedUsers.getSelectedValue()).getId() == 0) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.removeAllowedReceiveUser();
  }

}
