/*
 * Property listener that recomputes the payment-method action's enabled state whenever the owner
 * fires its row-selection event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PaymentMethodSelectionListener implements PropertyChangeListener {

    final PaymentMethodEditAction action;

    PaymentMethodSelectionListener(PaymentMethodEditAction emailAction) {
        this.action = emailAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
