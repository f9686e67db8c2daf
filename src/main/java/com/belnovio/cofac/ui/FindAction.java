/*
 * A DefaultAction bound to one ValueSelectorPanel. init sets the tooltip and the icon, and
 * doAction hands every trigger to the panel's choose.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Asks the owning ValueSelectorPanel's supplier for a new value; the button shows a magnifier icon
 * and the "Buscar registro" tooltip.
 */
class FindAction extends DefaultAction {

  final ValueSelectorPanel owner;

  FindAction(ValueSelectorPanel owner) {
    this.owner = owner;
  }

  protected void init() {
    putValue(SHORT_DESCRIPTION, "Buscar registro");
    // "SmallIcon" is the value of Action.SMALL_ICON. The image is loaded from the classpath
    // through ResourceUtils.
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/find.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.choose();
  }

}
