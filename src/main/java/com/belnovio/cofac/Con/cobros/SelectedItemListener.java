/*
 * Reloads the PagoConciliacionPanel when a combo item becomes selected. Deselection events are
 * ignored, so one change leads to a single reload instead of two.
 */
package com.belnovio.cofac.Con.cobros;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectedItemListener implements ItemListener {

    final PagoConciliacionPanel owner;

    SelectedItemListener(PagoConciliacionPanel owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            owner.loadData();
        }
    }
}
