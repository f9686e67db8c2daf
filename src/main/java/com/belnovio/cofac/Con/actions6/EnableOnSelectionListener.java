/*
 * Selection listener that makes an EditDefaultWarehouseAction recompute its enabled state.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListener implements ListSelectionListener {

    final EditDefaultWarehouseAction owner;

    EnableOnSelectionListener(final EditDefaultWarehouseAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(javax.swing.event.ListSelectionEvent event) {
        // Skips the intermediate events raised while a selection is still being dragged and acts
        // once it settles.
        if (!event.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }

}
