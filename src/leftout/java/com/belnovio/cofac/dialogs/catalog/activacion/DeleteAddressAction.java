/*
 * Delete-address action whose enabled state follows the owner's address table: it is enabled while
 * exactly one row is selected, and firing it passes the removal to the owner's deleteDomicilio.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class DeleteAddressAction extends DefaultAction {

   final EmpleadoNominaForm	owner;

   protected DeleteAddressAction(EmpleadoNominaForm owner) {
      super();
      this.owner = owner;
   }

   @Override
   protected void init() {
      putValue(NAME, "Eliminar");
      putValue(SHORT_DESCRIPTION, "Eliminar Domicilio");
      putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_delete.png"));
      setEnabled(checkEnabled());
      // Registering with the table's selection model lets each selection change reach this action;
      // otherwise the enabled state set just above would be computed only once.
      owner.getDomiciliosTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
   }

   @Override
   protected boolean checkEnabled() {
      // No selected rows and several selected rows both disable deletion; for example, two
      // selected rows give false.
      return owner.getDomiciliosTable().getSelectedRowCount() == 1;
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.deleteDomicilio();
   }

}
