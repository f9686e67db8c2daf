/*
 * Recomputes an EditFolioAction2's enabled state after each completed folio table selection
 * change, skipping events that arrive while the selection is still adjusting.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FolioEditEnabler implements ListSelectionListener {
    final EditFolioAction2 owner;

    FolioEditEnabler(EditFolioAction2 owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled(owner.checkEnabled());
    }
}
