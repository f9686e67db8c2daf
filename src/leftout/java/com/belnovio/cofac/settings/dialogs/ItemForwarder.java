/*
 * Relays item events to the owning ItemSelectionPanel's onItemSelected, passing on only SELECTED
 * state changes, so DESELECTED events never trigger it.
 */
package com.belnovio.cofac.settings.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemForwarder implements ItemListener {

	final ItemSelectionPanel owner;

	ItemForwarder(final ItemSelectionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		if (arg0.getStateChange() == ItemEvent.SELECTED) {
			owner.onItemSelected();
		}
	}

}
