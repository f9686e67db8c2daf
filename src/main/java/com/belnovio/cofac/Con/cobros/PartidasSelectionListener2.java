/*
 * Rechecks the partidas action's enabled state only once a selection change has settled, skipping
 * the events fired while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PartidasSelectionListener2 implements ListSelectionListener {
    final PartidasAction3 owner;

    PartidasSelectionListener2(PartidasAction3 owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
