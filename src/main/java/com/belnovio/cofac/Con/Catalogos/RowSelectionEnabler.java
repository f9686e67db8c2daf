/*
 * Selection listener that reruns its action's checkEnabled and applies the result. It skips the
 * interim events Swing fires while a selection is still being dragged or extended.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps the EditarDomicilioAction enabled state in step with the settled selection of the address table.
 */
class RowSelectionEnabler implements ListSelectionListener {

    final EditarDomicilioAction owner;

    RowSelectionEnabler(EditarDomicilioAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignoring adjusting events means the state is recomputed once per finished selection
        // change.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
