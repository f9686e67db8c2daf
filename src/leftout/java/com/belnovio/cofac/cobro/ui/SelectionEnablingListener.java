/*
 * Keeps a ReportAction's enabled state in step with a list selection, rechecking checkEnabled only
 * once the selection stops adjusting, so a drag does not trigger a check at every intermediate
 * step.
 */
package com.belnovio.cofac.cobro.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablingListener implements ListSelectionListener {
    final ReportAction owner;

    SelectionEnablingListener(ReportAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
