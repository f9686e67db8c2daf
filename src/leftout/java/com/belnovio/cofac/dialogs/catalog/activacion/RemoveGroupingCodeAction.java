/*
 * Icon-only action that asks the owning GroupingCodeDialog to remove the link to a grouping code;
 * it sets no NAME.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class RemoveGroupingCodeAction extends DefaultAction {

   final GroupingCodeDialog		owner;

   protected RemoveGroupingCodeAction(GroupingCodeDialog owner) {
      super();
      this.owner = owner;
   }

   @Override
   protected void init() {
      // init sets no enabled state and adds no selection listener, so the action's availability is
      // left to inherited behaviour.
      putValue(SHORT_DESCRIPTION, "Quitar la relación con el código agrupador");
      putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.removeGroupingCode();
   }

}
