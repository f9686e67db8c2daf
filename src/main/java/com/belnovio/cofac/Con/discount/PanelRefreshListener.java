/*
 * Property-change listener that ignores the event's details and asks the owning
 * DiscountApplyDialog to edit its selected entry on every change.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PanelRefreshListener implements PropertyChangeListener {

	final DiscountApplyDialog owner;

	PanelRefreshListener(final DiscountApplyDialog owner) {
		this.owner=owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.editSelected();
	}

}
