/*
 * Re-evaluates the owning ActivarAction's enabled state through checkEnabled whenever a list
 * selection finishes changing. Events that arrive while the selection is still adjusting are
 * skipped.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {

    final ActivarAction owner;

    SelectionEnabledListener(ActivarAction activarAction) {
        this.owner = activarAction;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // While the user is dragging a selection, intermediate events are ignored, so the check
        // runs once when the selection settles.
        if (listSelectionEvent.getValueIsAdjusting()) { return; }
        owner.setEnabled(owner.checkEnabled());
    }
}
