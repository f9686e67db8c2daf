/*
 * Makes an OpenCashRegisterAction re-check isActionEnabled whenever any property change is
 * delivered, without reading the event.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TableEnablerListener implements PropertyChangeListener {

    final OpenCashRegisterAction owner;

    TableEnablerListener(OpenCashRegisterAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isActionEnabled());
    }

}
