/*
 * Keeps EliminarContabilizacionAction enabled only while rows are selected, by recomputing
 * isEnabledAfterAction after each finished selection change.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerEliminar implements ListSelectionListener {
	final EliminarContabilizacionAction action;

	SelectionEnablerEliminar(EliminarContabilizacionAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.isEnabledAfterAction());
		}
	}

}
