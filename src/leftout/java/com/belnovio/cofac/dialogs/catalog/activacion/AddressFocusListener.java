/*
 * Focus listener that has the owning EmpleadoNominaForm run checkRfcExistente each time its
 * component loses focus, so the check follows every edit of that field.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class AddressFocusListener extends FocusAdapter {

   final EmpleadoNominaForm	owner;

   AddressFocusListener(EmpleadoNominaForm owner) {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e) {
      owner.checkRfcExistente();
   }

}
