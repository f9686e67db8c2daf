/*
 * Keeps a RemoveCompanyAction's enabled state in step with a list selection by calling its
 * checkEnabled each time a change settles.
 */
package com.belnovio.cofac.settings.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MoveUpEnableListener implements ListSelectionListener {

    final RemoveCompanyAction owner;

    MoveUpEnableListener(RemoveCompanyAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped, so the check runs once per final selection.
        if (!e.getValueIsAdjusting())
            owner.setEnabled(owner.checkEnabled());
    }
}
