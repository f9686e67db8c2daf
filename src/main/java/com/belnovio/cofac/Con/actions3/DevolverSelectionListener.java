/*
 * Property-change listener that re-evaluates a DevolverAction's enabled flag on each event;
 * DevolverAction registers it for TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DevolverSelectionListener implements PropertyChangeListener
{
    final DevolverAction action;

    DevolverSelectionListener(DevolverAction signatureAction)
    {
        action = signatureAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        action.setEnabled(action.isEnabledAfterAction());
    }
}
