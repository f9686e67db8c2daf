/*
 * Forwards item selection to the payment dialog's onIngresoChanged, ignoring deselection so that
 * one change of item triggers a single refresh.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionListener2 implements ItemListener {
	final CfdiPaymentDialog owner;

	ItemSelectionListener2(CfdiPaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent ev) {
		// A change of item can raise a DESELECTED event for the old item and a SELECTED event for
		// the new one, and only the second is passed on.
		if (ev.getStateChange() == ItemEvent.SELECTED) {
			owner.onIngresoChanged();
		}
	}
}
