/*
 * Recomputes a ReintegrateIsrAction's enabled flag when the table selection changes.
 */
package com.belnovio.cofac.nomina.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener
  implements ListSelectionListener
{
  final ReintegrateIsrAction owner;
  
  SelectionEnabledListener(ReintegrateIsrAction owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void valueChanged(ListSelectionEvent evt)
  {
    // Intermediate events fired while a selection is still being dragged are skipped, so only the
    // settled selection triggers a recheck.
    if (!evt.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
