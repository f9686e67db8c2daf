/*
 * Property-change listener that, on any event, recomputes EditInvoiceAction's checkEnabled()
 * result and applies it as that action's enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToolbarEnabledListener implements PropertyChangeListener {
    final EditInvoiceAction target;

    ToolbarEnabledListener(EditInvoiceAction lpt) {
        target = lpt;
    }

    public void propertyChange(PropertyChangeEvent pce) {
        target.setEnabled(target.checkEnabled());
    }
}
