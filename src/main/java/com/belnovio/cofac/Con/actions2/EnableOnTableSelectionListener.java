/*
 * Selection listener that sets an AddCategoryAction2's enabled state to its checkEnabled() result
 * each time a selection change settles.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnTableSelectionListener implements ListSelectionListener {

    final AddCategoryAction2 owner;

    EnableOnTableSelectionListener(AddCategoryAction2 action) {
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
