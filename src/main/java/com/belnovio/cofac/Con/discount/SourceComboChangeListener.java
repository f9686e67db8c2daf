/*
 * Property change listener that calls the owner's editarImpuestos for every event it receives,
 * whichever property or values the event carries.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SourceComboChangeListener implements PropertyChangeListener { final PagoMultipleDialog owner;

	SourceComboChangeListener(PagoMultipleDialog owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.editarImpuestos();
	} }
