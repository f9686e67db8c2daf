/*
 * A list selection listener bound to one AccountSelectorPanel. Each finished selection is read
 * back from the panel's own table and passed to update.
 */
package com.belnovio.cofac.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Hands the account selected in the popup table to the AccountSelectorPanel.
 */
class ComboSelectionForwarder implements ListSelectionListener {

    final AccountSelectorPanel owner;

    ComboSelectionForwarder(AccountSelectorPanel owner) {
	this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
	// Events sent while the selection is still adjusting, as during a mouse drag, are skipped, so
	// update runs once for each settled selection.
	if (!e.getValueIsAdjusting()) {
	    owner.update(owner.getTable().getSelectedPojo());
	}
    }
}
