/*
 * Bridges TABLE_ROW_SELECTION property events to StampAction, recomputing its enabled flag through
 * checkEnabled on every event, whatever the event carries.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class StampSelectionListener implements PropertyChangeListener {

    StampSelectionListener(final StampAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        action.setEnabled(action.checkEnabled());
    }

    final StampAction action;
}
