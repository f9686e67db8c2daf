/*
 * Recomputes an EditBranchAction's enabled state after each finished selection change on the
 * branch series table, ignoring events sent while the selection is still adjusting.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class BranchEditEnabler implements ListSelectionListener {
    final EditBranchAction owner;

    BranchEditEnabler(EditBranchAction owner) {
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
