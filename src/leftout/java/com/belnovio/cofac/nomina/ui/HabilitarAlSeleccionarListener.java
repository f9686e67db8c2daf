/*
 * Re-evaluates EnviarCfdiEmpresaAction's enabled state through its computeEnabled() on every
 * property change, whichever property fired.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class HabilitarAlSeleccionarListener implements PropertyChangeListener {
	HabilitarAlSeleccionarListener(final EnviarCfdiEmpresaAction accion) {
		super();
		this.accion = accion;
	}

	final EnviarCfdiEmpresaAction accion;

	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		accion.setEnabled(accion.computeEnabled());
	}
}
