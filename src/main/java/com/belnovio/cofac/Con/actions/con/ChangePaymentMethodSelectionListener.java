/*
 * Sets the enabled state of its ChangePaymentMethodAction again from checkEnabled on every
 * property change. It never reads the event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ChangePaymentMethodSelectionListener implements PropertyChangeListener {

    final ChangePaymentMethodAction action;
    ChangePaymentMethodSelectionListener(ChangePaymentMethodAction action) {
        this.action = action;
    }    
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }    
}
