/*
 * Forwards every property change it receives to SubcontratacionDialog.updateRfc without looking at
 * the property name or values, so a change to any property of the observed source triggers the
 * update.
 */
package com.belnovio.cofac.Con.payroll;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PeriodComboChangeListener implements PropertyChangeListener {

    final SubcontratacionDialog owner;

    PeriodComboChangeListener(SubcontratacionDialog dialog) {
        owner = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.updateRfc();
    }
}
