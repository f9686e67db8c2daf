/*
 * Re-evaluates a ProductsAction2's enabled state on each property change by passing its
 * checkEnabled result to setEnabled, ignoring the event's contents.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener2 implements PropertyChangeListener {

    EnabledOnChangeListener2(final ProductsAction2 action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        this.action.setEnabled((this.action.checkEnabled()));
    }

    final ProductsAction2 action;
}
