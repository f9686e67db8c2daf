/*
 * Icon-only action that asks the owning GroupAttributesEditor to add an attribute to the group; it
 * sets a tooltip and an icon but no NAME.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddGroupAttributeAction extends DefaultAction {

   final GroupAttributesEditor	owner;

   AddGroupAttributeAction(GroupAttributesEditor owner) {
      super();
      this.owner = owner;
   }

   @Override
   protected void init() {
      // The starting enabled state comes from the inherited checkEnabled, because this class does
      // not override it and registers no selection listener.
      setEnabled(checkEnabled());
      putValue(SHORT_DESCRIPTION, "Agregar atributo al grupo");
      putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.addGroupAttribute();
   }
}
