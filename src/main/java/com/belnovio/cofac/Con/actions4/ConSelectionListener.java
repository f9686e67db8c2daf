/*
 * Refreshes the PrintPolizasAction's enabled flag from checkEnabled after each settled list
 * selection change; events still marked as adjusting are ignored so a drag does not recompute
 * mid-way.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ConSelectionListener implements ListSelectionListener {
    final PrintPolizasAction owner;

    ConSelectionListener(PrintPolizasAction printPolizasAction) {
        owner = printPolizasAction;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        if (!listSelectionEvent.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
