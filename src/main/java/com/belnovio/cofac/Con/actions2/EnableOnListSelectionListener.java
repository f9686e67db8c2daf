/*
 * Selection listener that sets a RemoveCategoryAction's enabled state to its checkEnabled() result
 * each time a selection change settles.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnListSelectionListener implements ListSelectionListener {

    final RemoveCategoryAction owner;

    EnableOnListSelectionListener(RemoveCategoryAction action) {
        this.owner = action;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are ignored.
        if (e.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled(owner.checkEnabled());
    }

}
