/*
 * Calls the dialog's updateTitle for every property change it receives, whatever the property name
 * or values.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeRefresher implements PropertyChangeListener {


	final RealizarCobroDialog owner;

	PropertyChangeRefresher(RealizarCobroDialog owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt2) {
		owner.updateTitle();
	}

}
