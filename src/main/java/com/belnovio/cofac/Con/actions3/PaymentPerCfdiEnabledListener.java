/*
 * Links row selection events to PaymentPerCfdiAction: each property change re-runs its
 * checkEnabled and sets enabled from it, ignoring the event contents.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PaymentPerCfdiEnabledListener implements PropertyChangeListener {

	PaymentPerCfdiEnabledListener(PaymentPerCfdiAction paramPaymentPerCfdiAction) {
		this.owner = paramPaymentPerCfdiAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
	final PaymentPerCfdiAction owner;
}
