/*
 * Selection listener on the remote users panel that reloads the company list once each selection
 * change has settled.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionListener implements ListSelectionListener {
  final RemotoUsersPanel panel;

  RowSelectionListener(final RemotoUsersPanel panel) {
    this.panel = panel;
  }

  @Override
  public void valueChanged(final ListSelectionEvent event) {
    // Intermediate events sent while the selection is still moving are ignored, so loadCompanies
    // does not run several times during a single drag.
    if (event.getValueIsAdjusting()) {
      return;
    }
    panel.loadCompanies();
  }
}
