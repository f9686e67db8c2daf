/*
 * Each time a list selection finishes changing, a ConfigureAction's enabled flag is reset from its
 * checkEnabled result; adjusting events are ignored.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler3 implements ListSelectionListener {
  final ConfigureAction target;

  SelectionEnabler3(ConfigureAction target) {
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
