/*
 * Re-evaluates a CloseCashAction's enabled flag on every property change it receives, ignoring the
 * event's name and values.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CloseCashEnablerListener implements PropertyChangeListener {
    final CloseCashAction owner;

    CloseCashEnablerListener(CloseCashAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isActionEnabled());
    }

}
