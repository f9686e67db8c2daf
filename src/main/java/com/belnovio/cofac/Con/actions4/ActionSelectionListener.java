/*
 * Keeps a SelectionEnabledAction's enabled flag in step with a list selection by asking its
 * isEnabledAfterAction whenever the selection settles.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionSelectionListener implements ListSelectionListener {

    final SelectionEnabledAction action;

    ActionSelectionListener(SelectionEnabledAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events arrive in bursts while the user drags, so only the final event of a
        // change triggers the check.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.isEnabledAfterAction());
        }
    }
}
