/*
 * Resets the owning editor whenever an item becomes selected; deselection events are ignored, so
 * switching items triggers one reset.
 */
package com.belnovio.cofac.Con.cobros;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CobroResetListener implements ItemListener {
    final CobroRealizadoEditor owner;

    CobroResetListener(CobroRealizadoEditor owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) this.owner.reset();
    }
}
