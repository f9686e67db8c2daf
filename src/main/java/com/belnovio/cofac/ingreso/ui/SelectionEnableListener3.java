/*
 * A list selection listener that updates the DeleteDeductionAction held in panel from its
 * checkEnabled result when the selection settles.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener3 implements ListSelectionListener {

	final DeleteDeductionAction panel;

	SelectionEnableListener3(DeleteDeductionAction panel) {
		this.panel = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// Skips events that still report adjusting, so only the final selection of a drag or range
		// pick counts.
		if (!evt.getValueIsAdjusting()) {
			this.panel.setEnabled(this.panel.checkEnabled());
		}
	}

}
