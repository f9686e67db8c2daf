/*
 * Property-change listener that resets PrintPdfAction2's enabled flag from its checkEnabled result
 * whenever an event arrives, whatever property the event names.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PrintSelectionListener implements PropertyChangeListener {
  final PrintPdfAction2 owner;

  PrintSelectionListener(final PrintPdfAction2 _owner) {
    owner = _owner;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
