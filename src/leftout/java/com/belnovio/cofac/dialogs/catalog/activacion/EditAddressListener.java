/*
 * Action listener that ignores the event's contents and forwards every action to the owning
 * ClientEditorDialog's editAddress.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditAddressListener implements ActionListener {

   final ClientEditorDialog	owner;

   EditAddressListener(ClientEditorDialog owner) {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      owner.editAddress();
   }

}
