/*
 * Recomputes the CancelRemisionAction's enabled flag from its checkEnabled on every property event
 * it receives, whatever the event carries.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CancelRemisionSelectionListener implements PropertyChangeListener {

	final CancelRemisionAction action;

	CancelRemisionSelectionListener(final CancelRemisionAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}
}
