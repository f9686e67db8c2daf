/*
 * Recomputes a PagarAction's enabled state through checkEnabled on every selection event,
 * adjusting ones included, so it follows the selection live.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListenerF implements ListSelectionListener {
    final PagarAction owner;

    SelectionEnableListenerF(final PagarAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        owner.setEnabled(owner.checkEnabled());
    }
}
