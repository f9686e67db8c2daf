/*
 * Refreshes the owning ListAction's enabled flag from its checkEnabled result each time any
 * observed property changes, whatever the event carries.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ListEnabledListener implements PropertyChangeListener {
    final ListAction owner;

    ListEnabledListener(ListAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
