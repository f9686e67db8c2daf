/*
 * List selection listener that makes a DeleteDiscountAction recompute its enabled state after the
 * table selection settles.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler3 implements ListSelectionListener {
	TableSelectionEnabler3(final DeleteDiscountAction deleteDiscountAction) {
		this.owner=deleteDiscountAction;
	}

	@Override
	public void valueChanged(final ListSelectionEvent e) {
		// Events fired while the selection is still adjusting, such as during a drag, are skipped,
		// so the check runs only on the final selection.
		if(!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
	final DeleteDiscountAction owner;
}
