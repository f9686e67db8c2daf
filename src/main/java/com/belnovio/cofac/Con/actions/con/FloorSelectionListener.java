/*
 * Listens for floor-selection property changes and sets the edit-floor action's enabled state from
 * isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FloorSelectionListener implements PropertyChangeListener {

    final EditFloorAction action;

    FloorSelectionListener(final EditFloorAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        action.setEnabled(action.isEnabledAfterAction());
    }
}
