/*
 * Listener that, on any property change, recomputes the owning EditDiscountAction's enabled state
 * through computeEnabled; the event itself is not inspected.
 */
package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionEnableListener implements PropertyChangeListener {

	final EditDiscountAction owner;

	SelectionEnableListener(EditDiscountAction owner) {
		this.owner = owner;
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
			owner.setEnabled(owner.computeEnabled());
		}
}
