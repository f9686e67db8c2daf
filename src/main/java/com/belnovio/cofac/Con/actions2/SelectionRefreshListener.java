/*
 * Calls the owner's loadSeries each time a selection change settles, and skips the adjusting
 * events fired in the middle of a gesture.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionRefreshListener implements ListSelectionListener {

    final RemotoUsersPanel owner;

    SelectionRefreshListener(RemotoUsersPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return;
        owner.loadSeries();
    }
}
