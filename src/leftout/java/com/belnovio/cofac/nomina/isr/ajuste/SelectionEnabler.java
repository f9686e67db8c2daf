/*
 * Enables or disables a PrintableFilesAction from its checkEnabled result whenever a list
 * selection finishes changing, ignoring adjusting events.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {
    final PrintableFilesAction action;

    SelectionEnabler(final PrintableFilesAction a) {
        action = a;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
