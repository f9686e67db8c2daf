/*
 * Recomputes the single-payment action's enabled state on every selection event, including those
 * fired while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class UnicoPagoSelectionListener implements ListSelectionListener {
    final UnicoPagoAction owner;

    UnicoPagoSelectionListener(UnicoPagoAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        this.owner.setEnabled(owner.isEnabledAfterAction());
    }
}
