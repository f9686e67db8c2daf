/*
 * Re-evaluates a ToggleableAction's enabled state from its own checkEnabled once a list selection
 * settles, ignoring intermediate events while the selection is still adjusting.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionEnabler implements ListSelectionListener {
    final ToggleableAction action;

    ActionEnabler(final ToggleableAction a) {
        action = a;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
