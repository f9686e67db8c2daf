/*
 * Recomputes an ImprimirPdfAction's enabled state from its own checkEnabled whenever any property
 * change arrives, ignoring the event's contents.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ExportMenuRefreshListener implements PropertyChangeListener {
    ExportMenuRefreshListener(ImprimirPdfAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }

    final ImprimirPdfAction owner;
}
