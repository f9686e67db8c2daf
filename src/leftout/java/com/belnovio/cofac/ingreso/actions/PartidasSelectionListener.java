package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener that refreshes PartidasAction's enabled state from its checkEnabled on every property
 * change it receives.
 */
class PartidasSelectionListener implements PropertyChangeListener {

	final PartidasAction owner;
	
	PartidasSelectionListener(PartidasAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}

}
