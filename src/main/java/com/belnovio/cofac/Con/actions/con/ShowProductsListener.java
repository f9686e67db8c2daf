/*
 * Recomputes ShowProductsAction's enabled flag through its checkEnabled whenever a property change
 * arrives; the event itself is not examined.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ShowProductsListener implements PropertyChangeListener {
    
    final ShowProductsAction owner;

    ShowProductsListener(ShowProductsAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
