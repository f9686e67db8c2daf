/*
 * Listener for table row selection that re-runs the owning BulkPaymentAction2's checkEnabled and
 * applies the result, whatever the event says.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class BulkPaymentEnabledListener implements PropertyChangeListener {

	BulkPaymentEnabledListener(BulkPaymentAction2 paramBulkPaymentAction) {
		this.owner = paramBulkPaymentAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
	final BulkPaymentAction2 owner;
}
