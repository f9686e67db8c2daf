/*
 * Re-evaluates a NextPageAction on every property change it receives, by passing checkEnabled()
 * straight to setEnabled().
 */
package com.belnovio.cofac.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionStateListener implements PropertyChangeListener {
	final NextPageAction action;

	ActionStateListener(NextPageAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		action.setEnabled(action.checkEnabled());
	}
}
