/*
 * Action with a cross icon and the tooltip "Quitar registro"; firing it calls clear on its
 * ValueSelectorPanel owner.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class RemoveRecordAction extends DefaultAction {

  final ValueSelectorPanel owner;

  RemoveRecordAction(ValueSelectorPanel owner) {
    this.owner = owner;
  }

  protected void init() {
    putValue(SHORT_DESCRIPTION, "Quitar registro");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/cross.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.clear();
  }

}
