/*
 * Keeps the owner's enabled state current by re-running its enabled check on each property change,
 * regardless of which property fired or its values.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshEnabledListener implements PropertyChangeListener {

    final MostrarExcelAction owner;

    RefreshEnabledListener(final MostrarExcelAction owner) {
	super();
	this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	this.owner.setEnabled(this.owner.checkEnabled());
    }
}
