/*
 * Selection listener that updates an XmlAction2's enabled state from its checkEnabled whenever a
 * table selection change completes.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionCheckListener implements ListSelectionListener {
  final XmlAction2 action;

  SelectionCheckListener(final XmlAction2 action) {
    this.action = action;
  }

  @Override
  public void valueChanged(final ListSelectionEvent event) {
    // Waits until the selection settles before rechecking enablement.
    if (!event.getValueIsAdjusting()) {
      action.setEnabled(action.checkEnabled());
    }
  }

}
