/*
 * On every property change, whatever its name or values, asks the owning
 * MultiPaymentSingleCfdiAction for checkEnabled and passes the answer to setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MultiPaymentSingleCfdiEnabledListener implements PropertyChangeListener {

	MultiPaymentSingleCfdiEnabledListener(MultiPaymentSingleCfdiAction paramMultiPaymentSingleCfdiAction) {
		this.owner = paramMultiPaymentSingleCfdiAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
	final MultiPaymentSingleCfdiAction owner;
}
