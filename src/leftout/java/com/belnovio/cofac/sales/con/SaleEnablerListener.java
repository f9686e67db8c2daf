/*
 * Makes a CancelTask recompute its enabled flag each time any property change arrives.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SaleEnablerListener implements PropertyChangeListener {

    final CancelTask owner;

    SaleEnablerListener(CancelTask owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isActionEnabled());
    }

}
