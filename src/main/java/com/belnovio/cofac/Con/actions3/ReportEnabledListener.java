/*
 * Enables or disables its ReturnInvoiceAction on each property change, using checkEnabled to
 * decide the new state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReportEnabledListener implements PropertyChangeListener {
    final ReturnInvoiceAction owner;

    ReportEnabledListener(ReturnInvoiceAction owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        boolean upgradePlan = owner.checkEnabled();
        owner.setEnabled(upgradePlan);
    }
}
