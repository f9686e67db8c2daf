/*
 * Reloads the destination movements table of TransferMovementsDialog on any property change. That
 * dialog registers it for the destination picker's elemento property.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshDestinationListener implements PropertyChangeListener {
	final TransferMovementsDialog owner;

	RefreshDestinationListener(TransferMovementsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		owner.refreshDestinationMovements();
	}
}
