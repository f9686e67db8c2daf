package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener para actualizar el estatus de esta acción.
 */
class ExportMenuListener implements PropertyChangeListener {
	/**
	 * Acción controlada por este listener.
	 */
	final ExportMenuAction2 action;

	/**
	 * Constructor.
	 *
	 * @param owner Acción controlada por este listener.
	 */
	ExportMenuListener(final ExportMenuAction2 owner) {
		action = owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Ignores the event contents and recomputes the state from the current selection.
		this.action.setEnabled(action.checkEnabled());
	}
}
