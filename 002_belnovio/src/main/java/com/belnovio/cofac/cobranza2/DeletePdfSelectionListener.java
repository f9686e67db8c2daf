package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Waits for the selection to settle before re-checking, so intermediate drag events are ignored.
 */
class DeletePdfSelectionListener implements ListSelectionListener {
    final DeletePdfAction action;

    DeletePdfSelectionListener(DeletePdfAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting())
            action.setEnabled(action.checkEnabled());
    }
}
