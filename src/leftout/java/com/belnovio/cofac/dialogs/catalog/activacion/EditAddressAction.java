/*
 * Edit-address action that is enabled while exactly one row of the owning AddressesPanel's address
 * table is selected, and that calls the panel's editAddress when fired.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class EditAddressAction extends DefaultAction {

   final AddressesPanel	owner;

   protected EditAddressAction(AddressesPanel owner) {
      super();
      this.owner = owner;
   }

   @Override
   protected void init() {
      putValue(NAME, "Editar");
      putValue(SHORT_DESCRIPTION, "Editar Domicilio");
      putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_edit.png"));
      setEnabled(checkEnabled());
      // Without this selection listener, the enabled state set on the line above would never
      // change when the user picks a different row.
      owner.getAddressTable().getSelectionModel().addListSelectionListener(new EditAddressSelectionListener(this));
   }

   @Override
   protected boolean checkEnabled() {
      // Any count other than one disables editing; for example, two selected rows give false.
      return owner.getAddressTable().getSelectedRowCount() == 1;
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.editAddress();
   }

}
