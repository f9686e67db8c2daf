/*
 * List selection listener that keeps ExportarAction's enabled state in step with a selection by
 * calling its checkEnabled after each completed change.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener implements ListSelectionListener {

    final ExportarAction owner;

    SelectionEnablerListener(ExportarAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Recompute only after the selection has settled, not on each adjusting event.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
