/*
 * Runs the delete action's check again on every property change it receives, so the action stays
 * in step with the current row selection.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DeleteImportedSaleSelectionListener implements PropertyChangeListener {

    final DeleteImportedSaleAction action;
    
    DeleteImportedSaleSelectionListener(DeleteImportedSaleAction action) {
        this.action = action;
    }      
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.isEnabledAfterAction());
    }

}
