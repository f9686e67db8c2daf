/*
 * Property listener that re-evaluates the owning CancelPayrollAction's enabled state through
 * shouldEnable whenever any watched property changes.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableOnChangeListener implements PropertyChangeListener {

	final CancelPayrollAction	owner;

	EnableOnChangeListener(CancelPayrollAction owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.shouldEnable());
	}

}
