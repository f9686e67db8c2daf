/*
 * Each selection change in the pre-cut list asks ShowPreCorteAction.checkEnabled() and stores the
 * answer as the action's enabled state, so its buttons follow the selection.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps ShowPreCorteAction enabled only while exactly one pre-cut is selected.
 */
class PreCorteSelectionListener implements ListSelectionListener {

    final ShowPreCorteAction action;

    PreCorteSelectionListener(ShowPreCorteAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // This runs on every event, including those fired while the selection is still adjusting.
        action.setEnabled(action.checkEnabled());
    }
}
