/*
 * Re-evaluates a quote sale action's enabled state whenever any watched property changes.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToolbarStateListener implements PropertyChangeListener {
    final QuoteSaleAction target;

    ToolbarStateListener(QuoteSaleAction target) {
        this.target = target;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event is not inspected; the action's own rule decides.
        target.setEnabled(target.isEnabledAfterAction());
    }
}
