package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to refreshConcepts on the dialog; the event itself is ignored.
 */
class RefreshConceptsListener implements ActionListener {

    RefreshConceptsListener(final FixedIncidenceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.dialog.refreshConcepts();
    }

    final FixedIncidenceDialog dialog;
}
