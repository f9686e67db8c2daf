/*
 * On any property change, whatever the property or value, asks the owning CobroMultipleDialog to
 * update its title.
 */
package com.belnovio.cofac.cobro.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshListener implements PropertyChangeListener {

    final CobroMultipleDialog dialog;

    RefreshListener(CobroMultipleDialog dialog) {
		this.dialog = dialog;
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        dialog.updateTitle();
    }
}
