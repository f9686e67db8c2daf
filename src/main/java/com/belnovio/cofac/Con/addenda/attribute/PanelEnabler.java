/*
 * Each time a list selection finishes changing, an AddRejectedUserSendAction's enabled flag is
 * reset from checkEnabled; intermediate adjusting events are ignored.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelEnabler implements ListSelectionListener {
  final AddRejectedUserSendAction target;

  PanelEnabler(AddRejectedUserSendAction target) {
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
