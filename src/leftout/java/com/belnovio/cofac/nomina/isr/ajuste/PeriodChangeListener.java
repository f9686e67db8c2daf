/*
 * Forwards every property change it receives to the EmployeeTerminationDialog, which recomputes
 * its period and seniority; the event's contents are not read.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PeriodChangeListener implements PropertyChangeListener {

    final EmployeeTerminationDialog dialog;

    PeriodChangeListener(EmployeeTerminationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        dialog.updatePeriodAndSeniority();
    }
}
