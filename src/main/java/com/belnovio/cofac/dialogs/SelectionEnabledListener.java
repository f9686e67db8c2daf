package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Actualiza el estado habilitado de la acción cuando cambia la selección.
 */
class SelectionEnabledListener implements ListSelectionListener {

  final DeletePaymentAction owner;

  SelectionEnabledListener(DeletePaymentAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Events fired while the selection is still moving are skipped; the state is checked once it
    // settles.
    if (e.getValueIsAdjusting()) {
      return;
    }
    owner.setEnabled(owner.checkEnabled());
  }

}
