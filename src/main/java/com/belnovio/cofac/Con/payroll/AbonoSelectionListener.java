/*
 * Keeps a StampAction's enabled state in step with a table selection, re-running its
 * checkEnabled() once each selection change has settled.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AbonoSelectionListener implements ListSelectionListener {

    final StampAction owner;

    AbonoSelectionListener(StampAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
