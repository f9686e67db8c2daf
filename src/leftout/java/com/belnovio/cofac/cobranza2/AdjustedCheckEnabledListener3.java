/*
 * Refreshes a PartidasAction's enabled flag from its own checkEnabled whenever a list selection
 * finishes changing, and ignores events sent while it is still adjusting.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustedCheckEnabledListener3 implements ListSelectionListener {

	AdjustedCheckEnabledListener3(PartidasAction owner){
		this.owner = owner;
	}

	final PartidasAction owner;
	@Override
	public void valueChanged(ListSelectionEvent lse) {
		if (!lse.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
