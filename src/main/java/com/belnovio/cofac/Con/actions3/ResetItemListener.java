/*
 * Calls the view's reset() whenever an item becomes selected; deselection events are ignored.
 */
package com.belnovio.cofac.Con.actions3;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ResetItemListener implements ItemListener {
      final RetencionPagoRecibidaView owner;

      ResetItemListener(RetencionPagoRecibidaView owner) {
         this.owner=owner;
      }

      @Override
      public void itemStateChanged(ItemEvent event) {
         // A toggle fires one DESELECTED and one SELECTED event, so reset runs once.
         if (event.getStateChange() == ItemEvent.SELECTED) {
            owner.reset();
         }
      }
   }
