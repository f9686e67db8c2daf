/*
 * Re-evaluates AbrirExcelAction's enabled state through its checkEnabled() on every property
 * change, whichever property fired.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class HabilitarConVerificacionListener implements PropertyChangeListener {
	HabilitarConVerificacionListener(final AbrirExcelAction accion) {
		super();
		this.accion = accion;
	}

	final AbrirExcelAction accion;

	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		accion.setEnabled(accion.checkEnabled());
	}
}
