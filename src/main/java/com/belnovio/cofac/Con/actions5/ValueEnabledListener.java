/*
 * Property listener that recomputes its ActivateEmployeeAction2's enabled state from
 * isEnabledAfterAction whenever a change event arrives.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ValueEnabledListener implements PropertyChangeListener {
	final ActivateEmployeeAction2 owner;

	ValueEnabledListener(ActivateEmployeeAction2 owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}
}
