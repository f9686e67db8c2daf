/*
 * Re-evaluates an AsociarAction's checkEnabled and applies the result once each table selection
 * settles, ignoring intermediate adjustment events.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {

  final AsociarAction button;

  SelectionEnabler(AsociarAction button) {
    this.button = button;
  }

  @Override
  public void valueChanged(final ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      button.setEnabled(button.checkEnabled());
    }
  }
}
