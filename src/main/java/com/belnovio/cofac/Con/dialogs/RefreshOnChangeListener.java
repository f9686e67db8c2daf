package com.belnovio.cofac.Con.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * On a double click in the table, accepts the dialog when a single row is selected.
 */
class RefreshOnChangeListener implements PropertyChangeListener {

	final FilterableTableDialog	d;

	RefreshOnChangeListener(FilterableTableDialog d) {
		this.d = d;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		d.acceptSingleSelection();
	}

}
