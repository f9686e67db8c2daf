package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Only SELECTED events count, so the action is re-evaluated once per combo change.
 */
class ComboEnableListener2 implements ItemListener {
	final EditAccountAction owner;

	ComboEnableListener2(EditAccountAction paramEditAccountAction) {
		this.owner = paramEditAccountAction;
	}

	@Override
	public void itemStateChanged(ItemEvent paramItemEvent) {
		// react only when an item becomes selected
		if (paramItemEvent.getStateChange() == 1)
			this.owner.setEnabled(this.owner.checkEnabled());
	}
}
