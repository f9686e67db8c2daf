/*
 * Property-change listener that re-runs EliminarPdfAction.checkEnabled() on each event;
 * EliminarPdfAction registers it for TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EliminarPdfSelectionListener implements PropertyChangeListener
{
    final EliminarPdfAction action;

    EliminarPdfSelectionListener(EliminarPdfAction exportarPdfAction1)
    {
        action = exportarPdfAction1;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        action.setEnabled(action.checkEnabled());
    }
}
