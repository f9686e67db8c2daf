/*
 * Reloads the reconciliation panel's data through cargarDatos whenever an item event reports a
 * selection; deselection events are ignored.
 */
package com.belnovio.cofac.Con.cobros;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionListener implements ItemListener {
    final ConciliacionRecibidosPanel owner;

    ItemSelectionListener(ConciliacionRecibidosPanel owner) {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            owner.cargarDatos();
        }
    }
}
