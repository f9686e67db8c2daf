/*
 * Updates a DeleteXmlAction's enabled state from its own checkEnabled whenever the observed list
 * selection settles.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DeleteXmlSelectionListener implements ListSelectionListener {

    DeleteXmlSelectionListener(final DeleteXmlAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are ignored, so updates made mid-drag do not toggle the action
        // repeatedly.
        if (!e.getValueIsAdjusting()) {
            this.action.setEnabled(this.action.checkEnabled());
        }
    }

    final DeleteXmlAction action;
}
