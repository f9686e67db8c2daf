/*
 * On each property change it recomputes the Excel export action's enabled state from
 * isEnabledAfterAction, ignoring which property changed and its values.
 */
package com.belnovio.cofac.Con.isr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PrnEnabledListener implements PropertyChangeListener {
    
    final ExportExcelAction2 owner;

    PrnEnabledListener(ExportExcelAction2 owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
