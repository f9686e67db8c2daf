package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Only SELECTED events count, so a deselect never toggles the action in between.
 */
class TableEnableListener implements ItemListener {
	final EditSourceAccountComboAction owner;

	TableEnableListener(EditSourceAccountComboAction paramEditSourceAccountComboAction) {
		this.owner = paramEditSourceAccountComboAction;
	}

	@Override
	public void itemStateChanged(ItemEvent paramItemEvent) {
		// react only when an item becomes selected
		if (paramItemEvent.getStateChange() == 1)
			this.owner.setEnabled(this.owner.checkEnabled());
	}
}
