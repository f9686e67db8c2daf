/*
 * Re-evaluates an AdjustedEnabledAction's checkEnabled once each list selection change is final,
 * and applies the result as the action's enabled state.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustedEnabledListener implements ListSelectionListener {

	AdjustedEnabledListener(AdjustedEnabledAction owner){
		this.owner = owner;
	}

	final AdjustedEnabledAction owner;

	@Override
	public void valueChanged(ListSelectionEvent lse) {
		if (!lse.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
