/*
 * An item listener bound to one ListComboBoxPanel. It reacts only to SELECTED events, so the
 * DESELECTED event a combo sends for the item it leaves never fires a second change.
 */
package com.belnovio.cofac.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Reports each item the combo selects as the ListComboBoxPanel's "item" change.
 */
class CheckStateListener implements ItemListener {

	final ListComboBoxPanel owner;

	CheckStateListener(ListComboBoxPanel owner) {
		this.owner = owner;
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			owner.fireItemChange();
		}
	}
}
