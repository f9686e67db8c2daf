/*
 * Passes every row-selection property change on to ProductsAction, which recomputes its enabled
 * flag; the event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ProductsListener implements PropertyChangeListener {

    final ProductsAction owner;

    ProductsListener(ProductsAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
