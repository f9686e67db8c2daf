/*
 * Keeps a RemoveRejectedAction's enabled state in step with a list selection by calling its
 * checkEnabled each time a change settles.
 */
package com.belnovio.cofac.settings.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RemoveEnableListener implements ListSelectionListener {

    final RemoveRejectedAction owner;

    RemoveEnableListener(RemoveRejectedAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped, so the check runs once per final selection.
        if (!e.getValueIsAdjusting())
            owner.setEnabled(owner.checkEnabled());
    }
}
