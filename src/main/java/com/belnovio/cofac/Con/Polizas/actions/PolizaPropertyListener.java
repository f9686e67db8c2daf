/*
 * Calls the TraspasarDialog's cargarDestino on any property change it receives, without reading
 * the event's property name or values.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PolizaPropertyListener implements PropertyChangeListener {
	final TraspasarDialog dialog;
	PolizaPropertyListener(TraspasarDialog dialog)
	{
		this.dialog=dialog;
	}
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		dialog.cargarDestino();
	}
}
