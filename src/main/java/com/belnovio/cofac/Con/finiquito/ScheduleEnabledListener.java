/*
 * Bridges the report's row-selection property events to the schedule action, so the action
 * recomputes whether it is enabled each time the selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ScheduleEnabledListener implements PropertyChangeListener {
    final ScheduleSalaryChangeAction action;

    ScheduleEnabledListener(ScheduleSalaryChangeAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        this.action.setEnabled(this.action.isEnabledAfterAction());
    }
}
