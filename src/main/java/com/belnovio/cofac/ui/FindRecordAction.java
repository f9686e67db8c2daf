/*
 * Find-icon action behind the AutoCompletePanel's browse button; firing it opens the panel's popup
 * and puts focus back in its search field, and the panel toggles it in setEnabled.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class FindRecordAction extends DefaultAction {

  final AutoCompletePanel owner;

  FindRecordAction(AutoCompletePanel owner) {
    this.owner = owner;
  }

  protected void init() {
    putValue(SHORT_DESCRIPTION, "Buscar registro");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/find.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.showPopup();
  }

}
