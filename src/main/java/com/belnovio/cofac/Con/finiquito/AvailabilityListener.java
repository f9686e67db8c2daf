/*
 * Recomputes the owning action's enabled flag on every property change, ignoring which property
 * fired and its values.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AvailabilityListener implements PropertyChangeListener {

	final TimbrarAction2 owner;

	AvailabilityListener(final TimbrarAction2 owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}
}
