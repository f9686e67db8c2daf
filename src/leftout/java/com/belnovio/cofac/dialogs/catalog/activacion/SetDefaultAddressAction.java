/*
 * Set-default-address action that is enabled while exactly one row of the owning
 * ClientEditorDialog's address table is selected, and that calls the dialog's setDefaultAddress
 * when fired.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class SetDefaultAddressAction extends DefaultAction {

   final ClientEditorDialog	owner;

   protected SetDefaultAddressAction(ClientEditorDialog owner) {
      super();
      this.owner = owner;
   }

   @Override
   protected void init() {
      putValue(NAME, "Predetermido");
      putValue(SHORT_DESCRIPTION, "Marcar como predeterminado el domicilio");
      putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
      setEnabled(checkEnabled());
      // The listener added here lets selection changes in the address table reach this action, so
      // its enabled state is not fixed at the value set just above.
      owner.getAddressTable().getSelectionModel().addListSelectionListener(new DefaultAddressSelectionListener(this));
   }

   @Override
   protected boolean checkEnabled() {
      // Only a single selected row enables the action; for example, two selected rows give false,
      // so only one address can be marked at a time.
      return owner.getAddressTable().getSelectedRowCount() == 1;
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.setDefaultAddress();
   }

}
