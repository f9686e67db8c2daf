/*
 * Property listener that recomputes the edit drop-down's enabled state each time the owner fires
 * its row-selection event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EditSaleSelectionListener implements PropertyChangeListener {

    final EditSaleMenuAction action;

    EditSaleSelectionListener(EditSaleMenuAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
