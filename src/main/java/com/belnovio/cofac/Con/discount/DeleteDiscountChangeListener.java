/*
 * Property change listener that calls refreshBeneficiarioData on its CapturarPagoDialog owner for
 * any change, whatever the property name or value.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DeleteDiscountChangeListener implements PropertyChangeListener{
	final CapturarPagoDialog owner;

	DeleteDiscountChangeListener(CapturarPagoDialog owner){
		this.owner=owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt){
		owner.refreshBeneficiarioData();
	}
}
