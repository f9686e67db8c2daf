/*
 * Re-evaluates a CancelSeveranceAction's enabled state through its own checkEnabled once a list
 * selection settles; events still flagged as adjusting are skipped, so it runs once per completed
 * change.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {
   final CancelSeveranceAction button;

   SelectionEnabledListener(CancelSeveranceAction button) {
      this.button = button;
   }

   @Override
   public void valueChanged(ListSelectionEvent e) {
      if ( !e.getValueIsAdjusting() ) {
         button.setEnabled(button.checkEnabled());
      }
   }
}
