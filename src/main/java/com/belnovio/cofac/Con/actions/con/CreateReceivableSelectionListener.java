/*
 * Runs the receivable action's eligibility check again on each property change it gets, so the
 * action follows the table selection. It does not read the event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CreateReceivableSelectionListener implements PropertyChangeListener {

    final CreateReceivableAction action;
    
    CreateReceivableSelectionListener(CreateReceivableAction action) {
        this.action = action;
    }      
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.isEnabledAfterAction());
    }

}
