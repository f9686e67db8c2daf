/*
 * Keeps a DeleteUserAction's enabled state in step with a list selection by re-running the
 * action's own checkEnabled.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener implements ListSelectionListener {

    final DeleteUserAction action;

    SelectionEnablerListener(DeleteUserAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
        // Events fired while a selection is still being adjusted are skipped, so the check runs
        // once per finished change.
        if (lse.getValueIsAdjusting()) {
            return;
        }
        action.setEnabled(action.checkEnabled());
    }

}
