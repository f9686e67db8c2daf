/*
 * Calls confirm on the factoring collection dialog for every property change it receives, whatever
 * the property name or its old and new values.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReloadOnChangeListener implements PropertyChangeListener {
    final AsociarCobroFactorajeDialog owner;

    ReloadOnChangeListener(AsociarCobroFactorajeDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.confirm();
    }
}
