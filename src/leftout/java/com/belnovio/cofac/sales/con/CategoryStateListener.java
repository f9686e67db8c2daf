/*
 * On every property change, whatever its contents, recomputes a CloseCashAction's enabled flag
 * from that action's own isActionEnabled check.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CategoryStateListener implements PropertyChangeListener {
    final CloseCashAction action;

    CategoryStateListener(CloseCashAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.isActionEnabled());
    }
}
