/*
 * Property-change listener that re-evaluates a DescontarAction's enabled flag on every event;
 * DescontarAction registers it for TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DescontarSelectionListener implements PropertyChangeListener
{
    final DescontarAction action;

    DescontarSelectionListener(DescontarAction signatureAction)
    {
        action = signatureAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        action.setEnabled(action.isEnabledAfterAction());
    }
}
