/*
 * Resets the IngresosEmitidosPanel whenever an item becomes selected. Deselection events, which
 * ItemListener also receives, are ignored.
 */
package com.belnovio.cofac.Con.actions3;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ResetOnSelectListener implements ItemListener {
    final IngresosEmitidosPanel controller;

    ResetOnSelectListener(IngresosEmitidosPanel controller) {
        this.controller = controller;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }

        controller.reset();
    }
}
