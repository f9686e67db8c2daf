/*
 * Re-evaluates the owning ShowXmlAction2's checkEnabled result and applies it as the enabled flag
 * on each property change event received.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionEnablerListener implements PropertyChangeListener {
    final ShowXmlAction2 owner;
	
	SelectionEnablerListener(ShowXmlAction2 owner) {
		this.owner = owner;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}

}
