/*
 * Property-change listener that ignores the event's content and reacts to any change by asking the
 * owning ApplyDiscountDialog to edit its selected payment.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ChangeRefreshListener implements PropertyChangeListener {

	final ApplyDiscountDialog owner;

	ChangeRefreshListener(final ApplyDiscountDialog owner) {
		this.owner=owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.editSelectedPayment();
	}

}
