/*
 * Runs ReprintTicketMenuAction.checkEnabled again on each property change, so the menu follows the
 * number of selected rows.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReprintTicketMenuSelectionListener implements PropertyChangeListener {

    final ReprintTicketMenuAction action;

    ReprintTicketMenuSelectionListener(ReprintTicketMenuAction action) {
        this.action = action;
    }    
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }    
}
