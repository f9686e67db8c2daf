/*
 * Re-runs the owner's enabled check on every property change event, whatever property fired or its
 * new value.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CheckEnabledListener2 implements PropertyChangeListener {

	final EnviarMenuAction owner;

	CheckEnabledListener2(final EnviarMenuAction owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
}
