/*
 * Reacts to every property change by asking the sales dialog to refresh its domicilios, whatever
 * the property and its old and new values.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ForwardingPropertyListener implements PropertyChangeListener {

    final CfdiSalesDialog owner;

    ForwardingPropertyListener(CfdiSalesDialog owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.refreshDomicilios();
    }
}
