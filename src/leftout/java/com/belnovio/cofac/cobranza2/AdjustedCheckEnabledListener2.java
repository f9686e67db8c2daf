/*
 * Keeps a CancelSeveranceAction's enabled flag in step with a list selection, asking its
 * checkEnabled only once the selection stops adjusting.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustedCheckEnabledListener2 implements ListSelectionListener {

	AdjustedCheckEnabledListener2(CancelSeveranceAction owner){
		this.owner = owner;
	}

	final CancelSeveranceAction owner;
	@Override
	public void valueChanged(ListSelectionEvent lse) {
		if (!lse.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
