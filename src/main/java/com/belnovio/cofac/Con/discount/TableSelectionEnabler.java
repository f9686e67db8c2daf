/*
 * Selection listener that re-evaluates the owning delete action's enabled state only after a table
 * selection change is complete, skipping the interim adjusting events.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler implements ListSelectionListener {
	final DeleteDiscountAction2 owner;

	TableSelectionEnabler(DeleteDiscountAction2 owner0) {
		owner = owner0;
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		if (!event.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
