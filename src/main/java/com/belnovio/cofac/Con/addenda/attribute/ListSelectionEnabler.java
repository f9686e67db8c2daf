/*
 * Each time a list selection finishes changing, a RemoveRejectedUserAction's enabled flag is reset
 * from its checkEnabled result, and intermediate adjusting events are skipped.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabler implements ListSelectionListener {
  final RemoveRejectedUserAction target;

  ListSelectionEnabler(RemoveRejectedUserAction target) {
    super();
    this.target = target;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      target.setEnabled(target.checkEnabled());
    }
  }
}
