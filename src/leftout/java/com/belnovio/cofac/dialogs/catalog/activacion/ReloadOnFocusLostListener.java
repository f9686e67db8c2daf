/*
 * Focus listener that makes the owning DomicilioDialog reload each time its component loses focus.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ReloadOnFocusLostListener extends FocusAdapter {

   final DomicilioDialog	owner;

   ReloadOnFocusLostListener(DomicilioDialog owner) {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e) {
      owner.reload();
   }

}
