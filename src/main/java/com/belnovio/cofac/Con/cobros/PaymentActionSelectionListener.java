/*
 * Keeps an ImprimirAction's enabled state in step with a table selection by calling its
 * checkEnabled once each selection change settles.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PaymentActionSelectionListener
        implements ListSelectionListener {
  final ImprimirAction target;

  PaymentActionSelectionListener(ImprimirAction target) {
    this.target = target;
  }

  @Override
  public void valueChanged(ListSelectionEvent se) {
    // Ignoring adjusting events avoids re-checking on every intermediate step of a drag selection.
    if (!se.getValueIsAdjusting()) {
      target.setEnabled(target.checkEnabled());
    }
  }
}
