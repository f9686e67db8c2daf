/*
 * Re-evaluates the delete action's enabled flag on every property change it receives, whatever the
 * property or its values.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DeleteActionSelectionListener implements PropertyChangeListener {

    final DeleteSubcontractingAction action;

    DeleteActionSelectionListener(final DeleteSubcontractingAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
