/*
 * Re-evaluates a PdfMenuAction's enabled state whenever a list selection settles, by asking the
 * action itself through checkEnabled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionEnablingListener implements ListSelectionListener {

    final PdfMenuAction action;

    ActionEnablingListener(PdfMenuAction a) {
        action = a;
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
        // Skips the intermediate events fired while the selection is still being adjusted.
        if (!lse.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
