/*
 * Property listener that recomputes the credit-account action's enabled state on every
 * row-selection event from the owner, without inspecting the event itself.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CreditAccountSelectionListener implements PropertyChangeListener {

    final CreditAccountAction action;

    CreditAccountSelectionListener(CreditAccountAction emailAction) {
        this.action = emailAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.isEnabledAfterAction());
    }
}
