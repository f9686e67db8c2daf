/*
 * Recomputes the owning previous-page action's enabled state on every property change, ignoring
 * which property changed and its values.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledPropertyForwarder implements PropertyChangeListener {
	final PreviousPageAction2 owner;

	EnabledPropertyForwarder(PreviousPageAction2 aThis) {
		this.owner = aThis;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}
}
