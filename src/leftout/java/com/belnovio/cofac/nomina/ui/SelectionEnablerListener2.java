/*
 * Selection listener that recomputes its DeductionsAction's enabled state once a selection change
 * settles, skipping events still marked as adjusting.
 */
package com.belnovio.cofac.nomina.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener2 implements ListSelectionListener {
  final DeductionsAction target;

  SelectionEnablerListener2(DeductionsAction target) {
    this.target = target;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      target.setEnabled(target.checkEnabled());
    }
  }
}
