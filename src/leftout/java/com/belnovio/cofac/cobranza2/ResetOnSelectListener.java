package com.belnovio.cofac.cobranza2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener that resets the panel when an item gets selected
 */
class ResetOnSelectListener implements ItemListener {
   final CobroPanel target;

   ResetOnSelectListener(CobroPanel target) {
      this.target = target;
   }

   @Override
   public void itemStateChanged(ItemEvent e) {
      // Only SELECTED triggers a reset. The DESELECTED event from the same change is ignored, so
      // reset runs once.
      if ( e.getStateChange() == ItemEvent.SELECTED ) {
         target.reset();
      }
   }
}
