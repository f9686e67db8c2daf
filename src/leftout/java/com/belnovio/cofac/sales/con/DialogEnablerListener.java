/*
 * Re-evaluates an AddAccountAction's enabled flag on every property change it receives; the
 * event's contents are not read.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DialogEnablerListener implements PropertyChangeListener {

    final AddAccountAction owner;

    DialogEnablerListener(AddAccountAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isActionEnabled());
    }

}
