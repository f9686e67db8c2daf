/*
 * Row-selection listener that recomputes StampSaleAction's enabled flag via checkEnabled, ignoring
 * the event's contents.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class StampSaleListener implements PropertyChangeListener {

    final StampSaleAction owner;

    StampSaleListener(StampSaleAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
