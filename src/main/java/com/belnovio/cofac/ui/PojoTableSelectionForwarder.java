/*
 * Forwards the popup table's settled selection to PojoComboPanel. Events fired while
 * getValueIsAdjusting is true are ignored, and then owner.update gets the object that the owner's
 * table reports as selected.
 */
package com.belnovio.cofac.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Hands the row selected in the popup table to the PojoComboPanel.
 */
class PojoTableSelectionForwarder implements ListSelectionListener {

    final PojoComboPanel owner;

    PojoTableSelectionForwarder(PojoComboPanel owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.update(owner.getTable().getSelectedPojo());
        }
    }
}
