/*
 * On every property change, regardless of which property fired, recomputes a CancelSaleAction's
 * enabled flag from its isActionEnabled check.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SaleStateListener implements PropertyChangeListener {
    final CancelSaleAction owner;

    SaleStateListener(CancelSaleAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isActionEnabled());
    }
}
