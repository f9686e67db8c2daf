/*
 * Property-change listener that ignores the event details and tells the owning
 * CobroFactorajeDialog that a CFDI was selected on every change.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyForwarderListener implements PropertyChangeListener {

	final CobroFactorajeDialog owner;

	PropertyForwarderListener(final CobroFactorajeDialog owner) {
		this.owner=owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.onCfdiSelected();
	}

}
