/*
 * Calls updateSeniority on the owning SalaryChangeDialog2 for every property change it receives,
 * whichever property changed.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ModelChangeListener implements PropertyChangeListener {
    ModelChangeListener(SalaryChangeDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        owner.updateSeniority();
    }

    final SalaryChangeDialog2 owner;
}
