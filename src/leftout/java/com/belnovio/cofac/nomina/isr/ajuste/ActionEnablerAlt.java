/*
 * Keeps a CancelAction's enabled state in step with its checkEnabled result after each finished
 * list selection change, skipping events fired while the selection is still adjusting.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionEnablerAlt implements ListSelectionListener {
    final CancelAction action;

    ActionEnablerAlt(final CancelAction a) {
        action = a;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
