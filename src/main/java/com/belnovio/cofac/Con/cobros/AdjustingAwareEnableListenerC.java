/*
 * Sets a CrearPasivoUnicoPagarAction's enabled state from isEnabledAfterAction once a list
 * selection settles, and ignores intermediate events whose value is still adjusting, so the action
 * is evaluated once per change.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustingAwareEnableListenerC implements ListSelectionListener {
    final CrearPasivoUnicoPagarAction owner;

    AdjustingAwareEnableListenerC(final CrearPasivoUnicoPagarAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.isEnabledAfterAction());
        }
    }
}
