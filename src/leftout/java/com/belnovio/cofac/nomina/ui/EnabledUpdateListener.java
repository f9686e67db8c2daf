/*
 * Property change listener that recomputes the ShowXmlAction's enabled state through checkEnabled
 * on every event, whatever the property name or values.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdateListener implements PropertyChangeListener {

	private final ShowXmlAction owner;

	EnabledUpdateListener(final ShowXmlAction owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}
}
