/*
 * Property listener that recomputes its AccountSearchAction's enabled state from checkEnabled on
 * every change it receives.
 */
package com.belnovio.cofac.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdateListener implements PropertyChangeListener {

	final AccountSearchAction owner;

	EnabledUpdateListener(AccountSearchAction owner) {
		this.owner = owner;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}
}
