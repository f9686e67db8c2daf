/*
 * Property-change listener that reacts to any property event by re-running the ShowLinesAction's
 * checkEnabled and applying the result as its enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshEnabledListener implements PropertyChangeListener {
    RefreshEnabledListener(ShowLinesAction action) {
        this.table = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        table.setEnabled(table.checkEnabled());
    }

    final ShowLinesAction table;
}
