/*
 * Applies ShowPdfMenuAction.checkEnabled again whenever a property change arrives, whatever its
 * name or value.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ShowPdfMenuSelectionListener implements PropertyChangeListener {

    final ShowPdfMenuAction action;

    ShowPdfMenuSelectionListener(ShowPdfMenuAction action) {
        this.action = action;
    }    
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }    
}
