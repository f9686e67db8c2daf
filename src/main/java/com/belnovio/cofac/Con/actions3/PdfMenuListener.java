/*
 * Listener that, on any property change it receives, recomputes PdfMenuAction3's enabled state
 * from checkEnabled, so selection changes toggle the PDF menu.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PdfMenuListener implements PropertyChangeListener {
  final PdfMenuAction3 owner;

  PdfMenuListener(final PdfMenuAction3 _owner) {
    owner = _owner;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
