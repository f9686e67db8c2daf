/*
 * Recomputes the delete action's enabled state on any property change it receives, without reading
 * the event.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TableSelectionListener2 implements PropertyChangeListener {

    final TableRowSelectionAction owner;

    TableSelectionListener2(TableRowSelectionAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }

}
