/*
 * Item listener that re-evaluates the owning EditCuentaDestinoAction's enabled state only on
 * SELECTED events.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DestinoItemEnabler implements ItemListener {

    final EditCuentaDestinoAction owner;

    DestinoItemEnabler(EditCuentaDestinoAction owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // DESELECTED events are ignored, so each change of selection runs one check.
        if(e.getStateChange() == ItemEvent.SELECTED) {
            owner.setEnabled(owner.checkEnabled());
        }
    }


}
