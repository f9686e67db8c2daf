/*
 * Recomputes the owning nómina action's enabled flag on any property change, ignoring which
 * property changed or its old and new values.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnablerOnPropertyChangeListener implements PropertyChangeListener {
	final NominaAction owner;
	EnablerOnPropertyChangeListener(NominaAction action) {
		this.owner = action;
	}
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		owner.setEnabled(owner.checkEnabled());
	}
}
