/*
 * Item listener that calls reset on the PolizaMovimientosReport only for SELECTED events, so a
 * change that also fires a DESELECTED event resets just once.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ConItemResetListener implements ItemListener {
    final PolizaMovimientosReport owner;

    ConItemResetListener(PolizaMovimientosReport polizaMovimientosReport) {
        owner = polizaMovimientosReport;
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            owner.reset();
        }
    }
}
