/*
 * Re-evaluates its EccPaymentAction owner's checkEnabled on any property change and sets the
 * action's enabled state to the result.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ButtonEnabledListener implements PropertyChangeListener {

	ButtonEnabledListener(EccPaymentAction paramEccPaymentAction) {
		this.owner = paramEccPaymentAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
	final EccPaymentAction owner;
}
