/*
 * Recomputes a TimbrarAction's enabled state on every property change it hears, using whatever
 * isEnabledNow reports at that moment.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToggleEnabledListener2 implements PropertyChangeListener {

	final TimbrarAction toggle;
	
	ToggleEnabledListener2(TimbrarAction toggle) {
		this.toggle = toggle;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		toggle.setEnabled(toggle.isEnabledNow());
	}
	
}
