/*
 * Updates the action's enabled state from checkEnabled on SELECTED item events only. The
 * DESELECTED event a combo fires for the old item is ignored, so each change triggers one check.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemEnabledListener implements ItemListener {

	final ModifyTargetAccountAction2 owner;

	ItemEnabledListener(ModifyTargetAccountAction2 owner) {
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
