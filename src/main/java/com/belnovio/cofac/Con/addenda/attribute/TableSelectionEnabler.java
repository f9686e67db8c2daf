/*
 * Each time a list selection finishes changing, a RemoveAllowedCompanyAction's enabled flag is
 * reset from its checkEnabled result, and intermediate adjusting events are skipped.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler implements ListSelectionListener {
  final RemoveAllowedCompanyAction target;

  TableSelectionEnabler(RemoveAllowedCompanyAction target) {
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
