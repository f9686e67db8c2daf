/*
 * Recomputes the cancel action's enabled state whenever a watched property changes, by asking the
 * action's own checkEnabled.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CancelEnablementListener implements PropertyChangeListener
{
    final CancelSalaryChangeAction action;

    CancelEnablementListener(CancelSalaryChangeAction action)
    {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce)
    {
        // The event's contents are ignored, so any property change triggers a full recheck.
        action.setEnabled(action.checkEnabled());
    }
}
