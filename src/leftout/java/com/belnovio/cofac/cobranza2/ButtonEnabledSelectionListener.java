/*
 * Re-evaluates a CopyPaymentAction's enabled state through its own checkEnabled once a list
 * selection settles; events still flagged as adjusting are ignored, so it runs once per completed
 * change.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ButtonEnabledSelectionListener implements ListSelectionListener {
   final CopyPaymentAction button;

   ButtonEnabledSelectionListener(CopyPaymentAction button) {
      this.button = button;
   }

   @Override
   public void valueChanged(ListSelectionEvent e) {
      if ( !e.getValueIsAdjusting() ) {
         button.setEnabled(button.checkEnabled());
      }
   }
}
