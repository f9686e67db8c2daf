/*
 * On every property change, recomputes a PlaceEditAction's enabled flag from its isActionEnabled
 * check. PlaceEditAction registers it for mesa_selected.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TableEnableListener implements PropertyChangeListener {
    final PlaceEditAction owner;

    TableEnableListener(PlaceEditAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isActionEnabled());
    }
}
