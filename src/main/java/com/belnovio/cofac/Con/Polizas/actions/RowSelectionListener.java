/*
 * Recomputes the move-down action's enabled state after each settled selection change, ignoring
 * events that arrive while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionListener implements ListSelectionListener {

  RowSelectionListener(MoveDownAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
  final MoveDownAction owner;
}
