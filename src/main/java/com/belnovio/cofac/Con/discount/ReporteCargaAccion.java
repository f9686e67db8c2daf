/*
 * Re-evaluates an AssignDiscountAmountAction's enabled state whenever a list selection settles,
 * ignoring intermediate adjusting events, and passes the result of checkEnabled to setEnabled.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ReporteCargaAccion implements ListSelectionListener {
	final AssignDiscountAmountAction d;

	ReporteCargaAccion(AssignDiscountAmountAction d) {
		this.d = d;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			this.d.setEnabled(this.d.checkEnabled());
		}
	}
}
