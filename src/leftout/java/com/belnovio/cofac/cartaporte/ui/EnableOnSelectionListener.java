/*
 * Re-evaluates a DeleteDeductionAction's enabled state once a list selection change settles,
 * ignoring the intermediate events fired while the selection is still adjusting.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListener implements ListSelectionListener {


	EnableOnSelectionListener(DeleteDeductionAction owner_) {
		owner=owner_;
	}
	final DeleteDeductionAction owner;
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if(!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
