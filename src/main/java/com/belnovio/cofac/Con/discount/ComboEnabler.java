/*
 * Item listener that re-evaluates the owning action's enabled state on selection events only,
 * skipping the deselection event that a combo change also fires.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComboEnabler implements ItemListener {
	final ModifyTargetAccountAction3 owner;

	ComboEnabler(ModifyTargetAccountAction3 owner0) {
		owner = owner0;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		if (event.getStateChange() == ItemEvent.SELECTED) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
