/*
 * Keeps a CloseCashAction2's enabled flag in step with its isEnabledAfterAction test, rerunning
 * the test on every property change regardless of which property changed.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SaleEnabledListener
implements PropertyChangeListener {

    final CloseCashAction2 target;

    SaleEnabledListener(CloseCashAction2 closecashaction2) {
        super();
        this.target = closecashaction2;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        target.setEnabled(target.isEnabledAfterAction());
    }
}
