/*
 * Item listener that refreshes its owning destination-account edit action's enabled state from
 * that action's own checkEnabled.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComboEnableListener3 implements ItemListener {
	final EditDestinationAccountAction2 owner;

	ComboEnableListener3(EditDestinationAccountAction2 owner) {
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
