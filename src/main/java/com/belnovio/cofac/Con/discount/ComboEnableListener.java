/*
 * Item listener that refreshes its owning source-account edit action's enabled state from that
 * action's own checkEnabled.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComboEnableListener implements ItemListener {
	final EditSourceAccountAction3 owner;

	ComboEnableListener(EditSourceAccountAction3 owner) {
		this.owner = owner;
	}

	/**
	 * Skipping deselect events means one check per selection switch.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// react only when an item becomes selected
		if (e.getStateChange() == ItemEvent.SELECTED)
			this.owner.setEnabled(this.owner.checkEnabled());
	}
}
