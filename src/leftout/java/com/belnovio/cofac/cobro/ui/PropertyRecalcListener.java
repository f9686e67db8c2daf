/*
 * Any property change this listener is registered for makes its CfdiPaymentDialog owner call
 * updateTitle, whatever the property or its new value.
 */
package com.belnovio.cofac.cobro.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyRecalcListener implements PropertyChangeListener {

    final CfdiPaymentDialog owner;

    PropertyRecalcListener(final CfdiPaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        owner.updateTitle();
    }
}
