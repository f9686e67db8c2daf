/*
 * Recomputes the owning test-send action's enabled state from checkEnabled whenever the list
 * selection changes.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {

   final SendTestAction owner;

   SelectionEnabledListener(SendTestAction owner) {
      this.owner = owner;
   }

   @Override
   public void valueChanged(ListSelectionEvent event) {
      // Skips events fired while the selection is still adjusting, so the state is computed once
      // per settled selection.
      if (!event.getValueIsAdjusting()) {
         owner.setEnabled(owner.checkEnabled());
      }
   }
}
