package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener para actualizar el estatus de esta acción.
 */
class PaymentMenuListener implements PropertyChangeListener {
	/**
	 * Acción a ser controlada por esta clase.
	 */
	final PaymentMenuAction tool;

	/**
	 * Constructor.
	 *
	 * @param owner Acción a ser controlada por esta clase.
	 */
	PaymentMenuListener(final PaymentMenuAction owner) {
		tool = owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Ignores the event contents and recomputes the state from the current selection.
		this.tool.setEnabled(this.tool.checkEnabled());
	}
}
