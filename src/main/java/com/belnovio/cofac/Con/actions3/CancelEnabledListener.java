/*
 * Sets its AddendaMenuAction's enabled state from checkEnabled each time a property change
 * arrives, so the action follows the observed bean.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CancelEnabledListener implements PropertyChangeListener {
    final AddendaMenuAction owner;

    CancelEnabledListener(AddendaMenuAction owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        boolean upgradePlan = owner.checkEnabled();
        owner.setEnabled(upgradePlan);
    }
}
