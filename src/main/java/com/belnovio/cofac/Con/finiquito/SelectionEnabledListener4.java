/*
 * Checks the delete action's enabled state again on every property change it receives, keeping it
 * in step with the table's row selection.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionEnabledListener4 implements PropertyChangeListener {

	final DeleteIncidenciaAction action;

	SelectionEnabledListener4(DeleteIncidenciaAction action) {
		this.action = action;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		action.setEnabled(action.isEnabledAfterAction());
	}
}
