/*
 * Recomputes the ModifyMenuAction's enabled flag from its checkEnabled on every property event,
 * whatever the event carries.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ModifySelectionListener implements PropertyChangeListener {

	final ModifyMenuAction action;

	ModifySelectionListener(final ModifyMenuAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}
}
