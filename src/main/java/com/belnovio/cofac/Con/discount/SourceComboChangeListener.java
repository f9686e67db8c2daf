package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Any property change on the source, whatever its name, reopens tax editing on the owner.
 */
class SourceComboChangeListener implements PropertyChangeListener { final PagoMultipleDialog owner;

	SourceComboChangeListener(PagoMultipleDialog paramPagoMultipleDialog) {
		this.owner = paramPagoMultipleDialog;
	}

	@Override
	public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
		this.owner.editarImpuestos();
	} }
