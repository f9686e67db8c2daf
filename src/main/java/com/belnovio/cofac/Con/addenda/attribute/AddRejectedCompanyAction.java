/*
 * Action labelled "Agregar" with a table-add icon whose tooltip names a rejected company;
 * performing it calls addRejectedSendCompany on the owning MailAccountAccessDialog.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final
class AddRejectedCompanyAction extends DefaultAction {
  final MailAccountAccessDialog owner;

  /**
   * The field is set ahead of super() so that any superclass constructor code already sees a
   * non-null owner.
   */
  AddRejectedCompanyAction(MailAccountAccessDialog owner) {
    this.owner = owner;
    super();
  }

  protected
  void init() {
    putValue(Action.NAME, "Agregar");
    putValue(SHORT_DESCRIPTION, "Agregar empresa rechazada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
  }

  protected
  void doAction(ActionEvent e) {
    owner.addRejectedSendCompany();
  }
}
