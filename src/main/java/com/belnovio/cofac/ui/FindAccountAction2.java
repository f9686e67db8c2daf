/*
 * Action with a find icon and the tooltip "Buscar cuenta"; firing it calls showPopup on its
 * PojoComboPanel owner.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class FindAccountAction2 extends DefaultAction {

  final PojoComboPanel owner;

  FindAccountAction2(PojoComboPanel owner) {
    this.owner = owner;
  }

  protected void init() {
    putValue(SHORT_DESCRIPTION, "Buscar cuenta");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/find.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.showPopup();
  }

}
