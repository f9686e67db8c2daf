/*
 * Bridges TABLE_ROW_SELECTION property events to XmlAction, recomputing its enabled flag through
 * checkEnabled on every event, whatever the event carries.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class XmlSelectionListener implements PropertyChangeListener {

    XmlSelectionListener(final XmlAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        action.setEnabled(action.checkEnabled());
    }

    final XmlAction action;
}
