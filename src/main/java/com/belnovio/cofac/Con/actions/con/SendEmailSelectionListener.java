/*
 * Applies SendEmailAction2.checkEnabled again on every property change it receives, ignoring the
 * event's contents.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SendEmailSelectionListener implements PropertyChangeListener {

    final SendEmailAction2 action;
    SendEmailSelectionListener(SendEmailAction2 action) {
        this.action = action;
    }    
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }    
}
