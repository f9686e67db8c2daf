/*
 * Resets the deducciones query panel on item selection only; any DESELECTED event is ignored, so a
 * switch that fires both events resets once.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectedResetListener implements ItemListener {
    final DeduccionConsultaPanel owner;

    SelectedResetListener(DeduccionConsultaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            owner.reset();
        }
    }
}
