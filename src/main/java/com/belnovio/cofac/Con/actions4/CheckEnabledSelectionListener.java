/*
 * Re-evaluates a TraverseNumberAction's enabled state through its checkEnabled each time a list
 * selection change finishes.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CheckEnabledSelectionListener implements ListSelectionListener {

    final TraverseNumberAction action;

    CheckEnabledSelectionListener(TraverseNumberAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate adjusting events are ignored, so the check runs once per change.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
