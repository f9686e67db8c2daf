/*
 * Property-change listener that, for every event it receives, sets ShowPdfAction2's enabled flag
 * to the result of its checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ShowPdfListener implements PropertyChangeListener {
  final ShowPdfAction2 owner;

  ShowPdfListener(final ShowPdfAction2 _owner) {
    owner = _owner;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
