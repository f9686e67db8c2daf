/*
 * An action that removes the selected entries from the owner's sendRejectedCompanies list by
 * calling removeRejectedSendCompany. init sets the label, tooltip and icon, computes the initial
 * enabled state, and hooks a SelectionEnabler to the list's selection model.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveCompanyAction extends DefaultAction {
  final MailAccountAccessDialog owner;

  RemoveCompanyAction(MailAccountAccessDialog v) {
    this.owner = v;
  }

  protected void init() {
    putValue(Action.NAME, "Quitar");
    putValue(Action.SHORT_DESCRIPTION,
      "Quitar empresa rechazada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    setEnabled(checkEnabled());

    owner.sendRejectedCompanies.getSelectionModel().addListSelectionListener(new SelectionEnabler(this));
  }

  @Override
  protected boolean checkEnabled() {
    if (owner.sendRejectedCompanies.getSelectedIndices().length > 0) {
      // Disabled when nothing is selected or when the single selected entry has id 0; with two or
      // more entries selected it stays enabled, even if one of them has id 0.
      if (owner.sendRejectedCompanies.getSelectedIndices().length == 1 && ((NamedObject) owner.sendRejectedCompanies.getSelectedValue()).getId() == 0) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  protected void doAction(ActionEvent e) {
    owner.removeRejectedSendCompany();
  }
}
