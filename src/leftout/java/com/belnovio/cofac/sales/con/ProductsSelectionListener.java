/*
 * Bridges TABLE_ROW_SELECTION property events to ProductsAction, recomputing its enabled flag
 * through checkEnabled on every event, whatever the event carries.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ProductsSelectionListener implements PropertyChangeListener {

    ProductsSelectionListener(final ProductsAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        action.setEnabled(action.checkEnabled());
    }

    final ProductsAction action;
}
