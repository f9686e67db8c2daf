/*
 * Selection listener that asks RemoteUsersCatalog to refresh its actions once a selection change
 * settles.
 */
package com.belnovio.cofac.articulo69;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener {

  final RemoteUsersCatalog panel;

  SelectionChangeListener(RemoteUsersCatalog panel) {
    this.panel = panel;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Events flagged as still adjusting are ignored, so updateActions runs once per finished
    // change.
    if (e.getValueIsAdjusting()) {
      return;
    }
    panel.updateActions();
  }
}
