/*
 * Listener that calls editProduct on the CounterSalesScreen for every property change it receives,
 * whatever property changed and whatever its values.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshListener2 implements PropertyChangeListener {
    final CounterSalesScreen controller;

    RefreshListener2(CounterSalesScreen controller) {
        this.controller = controller;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        controller.editProduct();
    }
}
