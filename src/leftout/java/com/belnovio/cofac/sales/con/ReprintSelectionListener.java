/*
 * Bridges TABLE_ROW_SELECTION property events to ReprintAction2, recomputing its enabled flag
 * through checkEnabled on every event, whatever the event carries.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReprintSelectionListener implements PropertyChangeListener {

    ReprintSelectionListener(final ReprintAction2 action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        action.setEnabled(action.checkEnabled());
    }

    final ReprintAction2 action;
}
