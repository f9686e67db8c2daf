/*
 * Makes the PagoMultipleDialog recompute its title through updateTitle on every property change it
 * receives, whatever the property name or value.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SourceAccountChangeListener implements PropertyChangeListener {
	SourceAccountChangeListener(final com.belnovio.cofac.Con.discount.PagoMultipleDialog pagoMultipleDialog) {
		this.owner=pagoMultipleDialog;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.updateTitle();
	}
	final PagoMultipleDialog owner;
}
