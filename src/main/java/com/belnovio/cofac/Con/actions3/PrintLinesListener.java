package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener para actualizar el estatus de la acción de imprimir los archivos PDF.
 */
class PrintLinesListener implements PropertyChangeListener {
	/**
	 * Acción a controlar.
	 */
	final PrintLinesAction tool;

	/**
	 * Constructor.
	 *
	 * @param owner Acción a controlar.
	 */
	PrintLinesListener(final PrintLinesAction owner) {
		tool = owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Ignores the event contents and recomputes the state from the current table selection.
		this.tool.setEnabled(tool.checkEnabled());
	}
}
