/*
 * Recomputes the owner action's enabled state from its checkEnabled on every property change it
 * receives, whichever property changed.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabledListener implements PropertyChangeListener {
	final AddIncapacidadAction owner;
	PropertyEnabledListener(AddIncapacidadAction owner) {
		this.owner=owner;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}	
}
