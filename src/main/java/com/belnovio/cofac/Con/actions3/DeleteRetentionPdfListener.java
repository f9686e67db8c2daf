package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener para actualizar el estatus de la acción.
 */
class DeleteRetentionPdfListener implements PropertyChangeListener {
	/**
	 * Acción controlada por este listener
	 */
	final DeleteRetentionPdfAction action;

	/**
	 * Constructor.
	 *
	 * @param owner Acción controlada por este listener.
	 */
	DeleteRetentionPdfListener(final DeleteRetentionPdfAction owner) {
		action = owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Ignores the event contents and recomputes the state from the current table selection.
		action.setEnabled(action.checkEnabled());
	}
}
