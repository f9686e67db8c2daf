/*
 * Selection listener that re-evaluates a DefaultAddressAction's checkEnabled and applies the
 * result once a selection change has settled.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener3 implements ListSelectionListener {

  final DefaultAddressAction owner;

  SelectionEnabledListener3(DefaultAddressAction action) {
    this.owner = action;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Adjusting events are ignored so the check runs once per completed selection.
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
