/*
 * On every property change, whatever its name or values, sets the next-page action's enabled flag
 * from its own checkEnabled result.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdateListener implements PropertyChangeListener {
	final NextPageAction2 owner;

	EnabledUpdateListener(NextPageAction2 aThis) {
		this.owner = aThis;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}
}
