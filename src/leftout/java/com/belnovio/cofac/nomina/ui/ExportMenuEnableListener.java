/*
 * Property-change listener that, on any event, re-runs ShowPdfAction2's checkEnabled and applies
 * the result, ignoring the event's contents.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ExportMenuEnableListener implements PropertyChangeListener {
    final ShowPdfAction2 action;

    ExportMenuEnableListener(ShowPdfAction2 action) {
        this.action = action;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
