/*
 * Updates the action's enabled state only once a list selection settles. Intermediate events fired
 * while the selection is still adjusting are skipped.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {


	final ModifyTaxesAction owner;

	SelectionEnabledListener(ModifyTaxesAction owner) {
		this.owner = owner;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) owner.setEnabled(owner.checkEnabled());
	}

}
