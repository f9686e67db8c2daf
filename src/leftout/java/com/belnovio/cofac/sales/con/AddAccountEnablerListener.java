/*
 * Keeps an AddAccountAction's enabled flag current: any property change, whatever its name or
 * values, makes the action re-run isActionEnabled and apply the result.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AddAccountEnablerListener implements PropertyChangeListener {

    final AddAccountAction owner;

    AddAccountEnablerListener(AddAccountAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isActionEnabled());
    }

}
