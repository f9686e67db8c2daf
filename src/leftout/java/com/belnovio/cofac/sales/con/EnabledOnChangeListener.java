/*
 * Keeps a PrintAction's enabled flag in step with property changes: every event, whatever its name
 * or values, recomputes the flag from isActionEnabled.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener implements PropertyChangeListener {

    EnabledOnChangeListener(final PrintAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        action.setEnabled(action.isActionEnabled());
    }

    final PrintAction action;
}
