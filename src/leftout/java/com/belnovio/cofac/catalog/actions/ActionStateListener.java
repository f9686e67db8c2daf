/*
 * Keeps a LiquidationMailTask's enabled flag in step with property changes: every event, whatever
 * property it names, makes the target re-check shouldBeEnabled and apply the result.
 */
package com.belnovio.cofac.catalog.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionStateListener implements PropertyChangeListener{
	
	final LiquidationMailTask target;
	
	ActionStateListener(final LiquidationMailTask target) {
		this.target = target;		
	}
	
	public void propertyChange(final PropertyChangeEvent ev) {		 
			target.setEnabled(target.shouldBeEnabled());		
	}
}
