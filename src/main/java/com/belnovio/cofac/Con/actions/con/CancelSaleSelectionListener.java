/*
 * Property listener that recomputes the cancel action's enabled state on every row-selection event
 * from the owner, ignoring the event's contents.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CancelSaleSelectionListener implements PropertyChangeListener {

    final CancelSaleAction2 action;

    CancelSaleSelectionListener(CancelSaleAction2 action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.isEnabledAfterAction());
    }
}
