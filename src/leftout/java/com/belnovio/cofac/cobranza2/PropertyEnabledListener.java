/*
 * Re-runs the owner action's checkEnabled on every property change, whatever property fired, and
 * applies the result as its enabled state.
 */
package com.belnovio.cofac.cobranza2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabledListener implements PropertyChangeListener {

	final PropertyEnabledAction owner;

	PropertyEnabledListener(PropertyEnabledAction owner){
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		owner.setEnabled(owner.checkEnabled());
	}

}
