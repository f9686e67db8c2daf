/*
 * Relays every property change event, whatever its property name or value, to the owning
 * CobroFactorajeDialog by calling loadCfdisDeProveedor.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CfdisProveedorListener implements PropertyChangeListener {
	final CobroFactorajeDialog d;

	CfdisProveedorListener(CobroFactorajeDialog d) {
		this.d = d;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.d.loadCfdisDeProveedor();
	}
}
