/*
 * Recomputes an ExportAction's enabled state once a selection change completes; events still
 * adjusting, as during a mouse drag, are ignored.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionListener implements ListSelectionListener {

  final ExportAction owner;

  TableSelectionListener(final ExportAction owner1) {
    owner = owner1;
  }

  @Override
  public void valueChanged(final ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
