/*
 * Forwards every property change it receives to confirm on the target dialog, whatever property
 * changed.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshListener implements PropertyChangeListener {
    final CompanySelectionDialog target;

    RefreshListener(CompanySelectionDialog target) {
        this.target = target;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        target.confirm();
    }
}
