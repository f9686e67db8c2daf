/*
 * Sets the CloneAction's enabled state from isEnabledAfterAction once a selection change settles,
 * and skips the events sent while getValueIsAdjusting is true.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener implements ListSelectionListener {

    final CloneAction owner;

    SelectionEnablerListener(CloneAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.isEnabledAfterAction());
        }
    }
}
