/*
 * Sets the StampAction's enabled state from checkEnabled after each settled selection change, and
 * skips events sent while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListenerC implements ListSelectionListener {

    final StampAction owner;

    SelectionEnablerListenerC(StampAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
