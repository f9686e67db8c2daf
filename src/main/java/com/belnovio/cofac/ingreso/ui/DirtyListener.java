/*
 * A property listener that makes IngresoPanel reload its catalogs with true on every change,
 * whatever the property or its values.
 */
package com.belnovio.cofac.ingreso.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DirtyListener implements PropertyChangeListener {

	final IngresoPanel panel;

	DirtyListener(IngresoPanel panel) {
		this.panel = panel;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		panel.reloadCatalogos(true);
	}

}
