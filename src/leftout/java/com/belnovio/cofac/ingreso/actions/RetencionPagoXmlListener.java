package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener that applies RetencionPagoXmlAction.checkEnabled to that action's enabled state on
 * every property change it receives.
 */
class RetencionPagoXmlListener implements PropertyChangeListener {

	final RetencionPagoXmlAction owner;
	
	RetencionPagoXmlListener(RetencionPagoXmlAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}

}
