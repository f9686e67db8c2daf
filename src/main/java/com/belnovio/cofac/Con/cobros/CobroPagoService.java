/*
 * Selection listener that sets CreatePolizaAction enabled from its isEnabledAfterAction result;
 * the action passed to the constructor is the only state it keeps.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CobroPagoService implements ListSelectionListener {
  final CreatePolizaAction action;

  CobroPagoService(final CreatePolizaAction action) {
    this.action = action;
  }

  @Override
  public void valueChanged(final ListSelectionEvent event) {
    // Ignores intermediate events while the selection is still being adjusted, so the check runs
    // once per settled change.
    if (!event.getValueIsAdjusting()) {
      action.setEnabled(action.isEnabledAfterAction());
    }
  }

}
