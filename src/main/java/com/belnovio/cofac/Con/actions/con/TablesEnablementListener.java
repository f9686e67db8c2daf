/*
 * Reruns the OrdersAction enablement test whenever a property change arrives, setting the action's
 * enabled flag from isEnabledAfterAction without reading the event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TablesEnablementListener
implements PropertyChangeListener {
    final OrdersAction target;

    TablesEnablementListener(OrdersAction ordersaction) {
        super();
        this.target = ordersaction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        target.setEnabled(target.isEnabledAfterAction());
    }
}
