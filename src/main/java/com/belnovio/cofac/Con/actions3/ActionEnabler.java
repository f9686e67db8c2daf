/*
 * Re-evaluates a bulk payment action's enabled state on every property change it receives, using
 * the action's own isEnabledAfterAction rule.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabler implements PropertyChangeListener {
	final BulkPaymentAction action;

	ActionEnabler(BulkPaymentAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		action.setEnabled(action.isEnabledAfterAction());
	}
}
