/*
 * Re-evaluates whether an AddFederalTaxMenuAction is enabled on every property change it hears,
 * whatever property changed.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener implements PropertyChangeListener {
	final AddFederalTaxMenuAction target;

	EnabledOnChangeListener(AddFederalTaxMenuAction target) {
		this.target = target;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		target.setEnabled(target.checkEnabled());
	}
}
