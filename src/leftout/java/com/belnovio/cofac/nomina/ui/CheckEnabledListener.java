/*
 * Property listener that, on any property change at all, recomputes the owning PayrollListAction's
 * enabled state from checkEnabled.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CheckEnabledListener implements PropertyChangeListener {

	final PayrollListAction owner;

	CheckEnabledListener(PayrollListAction owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}

}
