/*
 * Listener that re-evaluates the OrdersAction's isEnabledAfterAction and applies it as the enabled
 * flag whenever any property change reaches it.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TableSlotStateListener implements PropertyChangeListener {
    final OrdersAction owner;

    TableSlotStateListener(OrdersAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
