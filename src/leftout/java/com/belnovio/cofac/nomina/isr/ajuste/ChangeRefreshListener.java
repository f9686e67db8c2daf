/*
 * Property change listener that asks the owning concept panel to refresh its concept on any
 * property change it is registered for.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ChangeRefreshListener implements PropertyChangeListener {

	final ConceptoPanel owner;

	ChangeRefreshListener(ConceptoPanel owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		owner.refreshConcepto();
	}
}
