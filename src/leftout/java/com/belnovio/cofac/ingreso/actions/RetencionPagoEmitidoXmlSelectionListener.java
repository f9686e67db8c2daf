package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener that recomputes RetencionPagoEmitidoXmlAction's enabled state from its checkEnabled
 * each time a property change arrives.
 */
class RetencionPagoEmitidoXmlSelectionListener implements PropertyChangeListener {

	final RetencionPagoEmitidoXmlAction owner;
	
	RetencionPagoEmitidoXmlSelectionListener(RetencionPagoEmitidoXmlAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}

}
