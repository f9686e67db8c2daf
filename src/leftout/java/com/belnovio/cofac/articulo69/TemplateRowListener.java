/*
 * Selection listener that recomputes the enabled state of a DeleteRemoteUserAction after each
 * completed selection change.
 */
package com.belnovio.cofac.articulo69;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TemplateRowListener implements ListSelectionListener {
  final DeleteRemoteUserAction owner;

  TemplateRowListener(final DeleteRemoteUserAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(final ListSelectionEvent e) {
    // Adjusting events are ignored, so checkEnabled runs once per finished change rather than on
    // every drag step.
    if (e.getValueIsAdjusting()) {
      return;
    }
    this.owner.setEnabled(this.owner.checkEnabled());
  }
}
