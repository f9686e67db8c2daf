/*
 * Recomputes the owning ConfigureAction's enabled state from its checkEnabled result whenever a
 * list selection change settles.
 */
package com.belnovio.cofac.settings.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DeleteEnableListener implements ListSelectionListener {

    final ConfigureAction owner;

    DeleteEnableListener(ConfigureAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips events fired while a selection is still being dragged.
        if (!e.getValueIsAdjusting())
            owner.setEnabled(owner.checkEnabled());
    }
}
