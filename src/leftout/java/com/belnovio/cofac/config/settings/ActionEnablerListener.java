/*
 * Keeps a ModifyTaxAction's enabled state in step with a list selection: once the selection
 * settles, it asks the action's checkEnabled and applies the answer.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionEnablerListener implements ListSelectionListener {
    final ModifyTaxAction owner;

    ActionEnablerListener(ModifyTaxAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Events sent mid-drag are skipped, so the check runs once per finished selection change
        // rather than for every intermediate row.
        if (event.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled(owner.checkEnabled());
    }
}
