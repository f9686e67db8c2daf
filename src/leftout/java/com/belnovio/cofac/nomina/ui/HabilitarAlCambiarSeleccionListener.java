/*
 * Re-evaluates GenerarExcelAction's enabled state through its computeEnabled() on every property
 * change, whichever property fired.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class HabilitarAlCambiarSeleccionListener implements PropertyChangeListener {
	HabilitarAlCambiarSeleccionListener(final GenerarExcelAction accion) {
		super();
		this.accion = accion;
	}

	final GenerarExcelAction accion;

	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		accion.setEnabled(accion.computeEnabled());
	}
}
