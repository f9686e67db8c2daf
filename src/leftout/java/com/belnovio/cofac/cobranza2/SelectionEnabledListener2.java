/*
 * Re-evaluates a SelectionEnabledAction's enabled state on every selection event, including the
 * intermediate ones sent while the selection is still adjusting.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener2 implements ListSelectionListener {

	SelectionEnabledListener2(SelectionEnabledAction owner){
		this.owner = owner;
	}

	final SelectionEnabledAction owner;

	@Override
	public void valueChanged(ListSelectionEvent lse) {
		owner.setEnabled(owner.checkEnabled());
	}

}
