/*
 * Bridges the report's row-selection property events to the cancel action, so the action
 * recomputes whether it is enabled each time the selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CancelEnabledListener implements PropertyChangeListener {
    final CancelSalaryChangeAction action;

    CancelEnabledListener(CancelSalaryChangeAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        this.action.setEnabled(this.action.isEnabledAfterAction());
    }
}
