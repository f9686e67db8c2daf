/*
 * Property listener tied to an AddLocalTaxAction: any property change, whatever its name or value,
 * makes the action recompute its enabled state through checkEnabled and apply it.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdateListener implements PropertyChangeListener {

    final AddLocalTaxAction owner;

    EnabledUpdateListener(AddLocalTaxAction owner){
        this.owner  =  owner;
    }
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
       owner.setEnabled(owner.checkEnabled());
    }
}
