/*
 * Property listener that recomputes the reprint action's enabled state each time the owner fires
 * its row-selection event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReprintSelectionListener implements PropertyChangeListener {

    final ReprintTicketAction2 action;

    ReprintSelectionListener(ReprintTicketAction2 action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
