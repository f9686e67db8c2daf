/*
 * Recomputes the owning PDF action's enabled flag on every property change it hears, whatever the
 * property's name or value.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablerListener2 implements PropertyChangeListener {
	final ShowPdfAction owner;
	ActionEnablerListener2(ShowPdfAction action) {
		owner = action;
	}
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		owner.setEnabled(owner.checkEnabled());
	}
}
