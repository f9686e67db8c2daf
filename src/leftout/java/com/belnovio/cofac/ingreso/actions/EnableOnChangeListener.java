/*
 * Listener that, on any property change, resets the owning CobroUnicoAction's enabled state from
 * isEnabledForMultiple; the event's content is not read.
 */
package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableOnChangeListener implements PropertyChangeListener {

	final CobroUnicoAction owner;

	EnableOnChangeListener(CobroUnicoAction owner) {
		this.owner = owner;
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
			owner.setEnabled(owner.isEnabledForMultiple());
		}
}
