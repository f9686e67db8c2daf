/*
 * List-selection listener that updates a ModifyAction's enabled state from checkEnabled.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler
        implements ListSelectionListener {
    final ModifyAction owner;

    SelectionEnabler(ModifyAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events sent while the selection is still adjusting are skipped, so the check runs once
        // the selection settles.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
