/*
 * Property change listener registered in PojoSelectDialog for the table's DOUBLE_CLICK property.
 * It calls confirm for every event, without reading the event's name or values.
 */
package com.belnovio.cofac.Con.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PojoDoubleClickListener implements PropertyChangeListener {

    final PojoSelectDialog owner;

    PojoDoubleClickListener(PojoSelectDialog pojoSelectDialog) {
        this.owner = pojoSelectDialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.confirm();
    }
}
