/*
 * Keeps an add-company action's enabled state in step with a list selection by re-running the
 * action's own checkEnabled.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledOnSelectionListener2 implements ListSelectionListener {

    final AddCompanyAction owner;

    EnabledOnSelectionListener2(AddCompanyAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while a selection is still changing, so the check runs once
        // per finished change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled(owner.checkEnabled());
    }
}
