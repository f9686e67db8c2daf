/*
 * Each time a list selection finishes changing, an AddRejectedUserReceiveAction's enabled flag is
 * reset from its checkEnabled result, and intermediate adjusting events are skipped.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MenuEnabler implements ListSelectionListener {
  final AddRejectedUserReceiveAction target;

  MenuEnabler(AddRejectedUserReceiveAction target) {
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
