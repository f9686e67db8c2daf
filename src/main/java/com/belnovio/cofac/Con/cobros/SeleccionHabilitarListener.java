/*
 * Keeps an AssociateAction2's enabled state in step with the table selection. It re-runs
 * checkEnabled each time a selection change settles.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SeleccionHabilitarListener implements ListSelectionListener {

    final AssociateAction2 action;

    SeleccionHabilitarListener(AssociateAction2 action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped, so the check runs once per completed selection change.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
