package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Useful class that listens for property changes and sets the enabled state
 * of a component to the result of canEnable.
 * 
 */
class ComboEnabledListener implements PropertyChangeListener {

	final DoubleClickListener component;

	/**
	 * Constructor.
	 * 
	 * @param component component to act.
	 */
	ComboEnabledListener(final DoubleClickListener component) {
		this.component = component;
	}

	/**
	 * Every event triggers re-evaluation; the property name and the old and new values are not
	 * inspected.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		component.setEnabled(component.canEnable());
	}
}
