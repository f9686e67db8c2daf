/*
 * Re-runs SinglePaymentAction's checkEnabled on every property change it receives and applies the
 * result through setEnabled, regardless of the event.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SinglePaymentEnabledListener implements PropertyChangeListener {

	SinglePaymentEnabledListener(SinglePaymentAction paramSinglePaymentAction) {
		this.owner = paramSinglePaymentAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
	final SinglePaymentAction owner;
}
