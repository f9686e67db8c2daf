/*
 * Resets the owning panel whenever an item source reports a new selection. Deselection events are
 * ignored, so one change triggers a single reset.
 */
package com.belnovio.cofac.Con.actions3;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ResetOnSelectListener2 implements ItemListener {
	final ComprobantesRecibidosPanel owner;

	ResetOnSelectListener2(ComprobantesRecibidosPanel owner) {
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			owner.reset();
		}
	}
}
