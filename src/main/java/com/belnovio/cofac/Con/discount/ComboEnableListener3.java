package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Only SELECTED events count, so the destination action is re-evaluated once per combo change.
 */
class ComboEnableListener3 implements ItemListener {
	final EditDestinationAccountAction2 owner;

	ComboEnableListener3(EditDestinationAccountAction2 paramEditDestinationAccountAction2) {
		this.owner = paramEditDestinationAccountAction2;
	}

	@Override
	public void itemStateChanged(ItemEvent paramItemEvent) {
		// react only when an item becomes selected
		if (paramItemEvent.getStateChange() == 1)
			this.owner.setEnabled(this.owner.checkEnabled());
	}
}
