/*
 * Reads PreviousPageAction.checkEnabled on every property change it receives and applies the
 * result to that action's enabled state.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledListener implements PropertyChangeListener {
	final PreviousPageAction owner;
	EnabledListener(PreviousPageAction owner) {
		this.owner = owner;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
}
