/*
 * Property change listener that ignores the event's contents and sets its owner's enabled flag
 * from isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionEnableListener implements PropertyChangeListener {

	final SingleRowObservingAction owner;
	SelectionEnableListener(final SingleRowObservingAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent ev) {
		owner.setEnabled(owner.isEnabledAfterAction());
	}

}
