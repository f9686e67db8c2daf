/*
 * Selection listener that sets a RemoveSeriesAction's enabled state to its checkEnabled() result
 * each time a selection change settles.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnRowSelectionListener implements ListSelectionListener {

    final RemoveSeriesAction owner;

    EnableOnRowSelectionListener(RemoveSeriesAction lpt) {
        this.owner = lpt;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are ignored.
        if (e.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled(owner.checkEnabled());
    }

}
