package com.belnovio.cofac.Con.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Reapplies the dialog's filter on any property change, whatever the property name.
 */
class RefreshOnChangeListener implements PropertyChangeListener {

	final FilterableTableDialog	d;

	RefreshOnChangeListener(FilterableTableDialog d) {
		this.d = d;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		d.applyFilter();
	}

}
