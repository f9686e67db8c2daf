/*
 * Item listener that makes an EditSourceAccountAction22 recompute its enabled state from its own
 * checkEnabled.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EditSourceAccountEnabler implements ItemListener {
	EditSourceAccountEnabler(final com.belnovio.cofac.Con.discount.EditSourceAccountAction22 editSourceAccountAction22) {
		this.owner=editSourceAccountAction22;
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		// Ignores DESELECTED events, which come paired with SELECTED on each change, so the check
		// runs once per new selection.
		if(e.getStateChange()==ItemEvent.SELECTED) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
	final EditSourceAccountAction22 owner;
}
