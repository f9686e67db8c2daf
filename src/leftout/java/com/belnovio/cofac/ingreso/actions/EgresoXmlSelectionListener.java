package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener that re-runs EgresoXmlAction.checkEnabled on each property change and applies the
 * result, ignoring the event's contents.
 */
class EgresoXmlSelectionListener implements PropertyChangeListener {

	final EgresoXmlAction owner;
	
	EgresoXmlSelectionListener(EgresoXmlAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}

}
