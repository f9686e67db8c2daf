/*
 * Recomputes the schedule action's enabled state on each property change it receives, ignoring the
 * event and delegating to checkEnabled.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ScheduleEnablementListener implements PropertyChangeListener
{
    final ScheduleSalaryChangeAction action;

    ScheduleEnablementListener(ScheduleSalaryChangeAction action)
    {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce)
    {
        action.setEnabled(action.checkEnabled());
    }
}
