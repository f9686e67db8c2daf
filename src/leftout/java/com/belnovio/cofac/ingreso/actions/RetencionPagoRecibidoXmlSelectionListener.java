package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener that recomputes RetencionPagoRecibidoXmlAction's enabled state from its checkEnabled
 * whenever any property change reaches it.
 */
class RetencionPagoRecibidoXmlSelectionListener implements PropertyChangeListener {

	final RetencionPagoRecibidoXmlAction owner;
	
	RetencionPagoRecibidoXmlSelectionListener(RetencionPagoRecibidoXmlAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}

}
