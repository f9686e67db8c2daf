/*
 * On every property change, whatever its contents, recomputes a PlaceEditAction's enabled flag
 * from its isActionEnabled check.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PlaceEnableListener implements PropertyChangeListener {
    final PlaceEditAction owner;

    PlaceEnableListener(PlaceEditAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isActionEnabled());
    }
}
