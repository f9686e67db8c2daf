/*
 * Re-evaluates a change quantity action's enabled state each time any watched property changes.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PanelStateListener implements PropertyChangeListener {
    final ChangeQuantityAction target;

    PanelStateListener(ChangeQuantityAction target) {
        this.target = target;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // It ignores which property changed; the action's own rule decides.
        target.setEnabled(target.isEnabledAfterAction());
    }
}
