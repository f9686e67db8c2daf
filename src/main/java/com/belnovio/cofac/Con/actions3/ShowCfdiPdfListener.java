package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Actualiza el estatus de la acción de ver el PDF de un CFDI.
 */
class ShowCfdiPdfListener implements PropertyChangeListener {
	/**
	 * Acción a controlar.
	 */
	final ShowCfdiPdfAction tool;

	/**
	 * Constructor.
	 *
	 * @param owner acción a controlar.
	 */
	ShowCfdiPdfListener(final ShowCfdiPdfAction owner) {
		super();
		tool = owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Ignores the event contents and recomputes the state from the current table selection.
		this.tool.setEnabled(this.tool.checkEnabled());
	}
}
