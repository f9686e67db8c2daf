/*
 * Selection listener that keeps a PdfFileAction's enabled state in step with the table selection
 * by rerunning its checkEnabled.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Waits for the selection to settle before re-checking, so intermediate drag events are ignored.
 */
class PdfFileSelectionListener implements ListSelectionListener {
    final PdfFileAction action;

    PdfFileSelectionListener(PdfFileAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // checkEnabled is protected and is reachable here because both classes share the package.
        if (!e.getValueIsAdjusting())
            action.setEnabled(action.checkEnabled());
    }
}
