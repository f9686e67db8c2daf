package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Only SELECTED events count, because a combo change fires a deselect followed by a select.
 */
class ComboEnableListener implements ItemListener {
	final EditSourceAccountAction3 owner;

	ComboEnableListener(EditSourceAccountAction3 paramEditSourceAccountAction3) {
		this.owner = paramEditSourceAccountAction3;
	}

	@Override
	public void itemStateChanged(ItemEvent paramItemEvent) {
		// react only when an item becomes selected
		if (paramItemEvent.getStateChange() == 1)
			this.owner.setEnabled(this.owner.checkEnabled());
	}
}
