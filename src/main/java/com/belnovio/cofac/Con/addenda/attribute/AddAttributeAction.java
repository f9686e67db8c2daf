/*
 * Toolbar action that asks its ElementDialog to add an attribute: init sets an empty name so that
 * only the icon and the tooltip identify the button, and doAction hands the work to
 * ElementDialog.addAttribute.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddAttributeAction extends DefaultAction {
  final ElementDialog owner;

  AddAttributeAction(ElementDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(NAME, "");
    putValue(SHORT_DESCRIPTION, "Agregar nuevo atributo");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.addAttribute();
  }
}
