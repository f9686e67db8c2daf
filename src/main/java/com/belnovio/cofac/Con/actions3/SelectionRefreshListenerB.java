/*
 * Recomputes a PrintPdfAction's enabled state from its checkEnabled on every property change,
 * whatever the event carries.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionRefreshListenerB implements PropertyChangeListener {
    SelectionRefreshListenerB(PrintPdfAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }

    final PrintPdfAction owner;
}
