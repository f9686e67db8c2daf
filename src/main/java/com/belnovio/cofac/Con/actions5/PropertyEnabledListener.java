/*
 * Property listener that re-applies its AssimilableAction's checkEnabled result as the action's
 * enabled state on each change event.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabledListener implements PropertyChangeListener {
	final AssimilableAction owner;

	PropertyEnabledListener(AssimilableAction owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
}
