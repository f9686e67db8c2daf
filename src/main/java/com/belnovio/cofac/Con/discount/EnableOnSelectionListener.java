/*
 * Keeps an EditTaxesAction's enabled flag in step with a list selection, re-evaluating
 * checkEnabled only after the selection stops adjusting.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListener implements ListSelectionListener {
   final EditTaxesAction target;

   EnableOnSelectionListener(EditTaxesAction target) {
      this.target = target;
   }

   @Override
   public void valueChanged(ListSelectionEvent evt) {
      if (evt.getValueIsAdjusting()) return;
      target.setEnabled(target.checkEnabled());
   }
}
