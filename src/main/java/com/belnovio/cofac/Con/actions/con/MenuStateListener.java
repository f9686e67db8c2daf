/*
 * Re-evaluates a remission action's enabled state whenever any watched property changes.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MenuStateListener implements PropertyChangeListener {
    final RemissionAction target;

    MenuStateListener(RemissionAction target) {
        this.target = target;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event contents are unused; the action's own rule decides.
        target.setEnabled(target.isEnabledAfterAction());
    }
}
