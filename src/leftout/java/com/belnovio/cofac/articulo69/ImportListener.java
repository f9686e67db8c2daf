/*
 * Reacts to every property change, whatever its name or value, by queuing a new EnableStateUpdater
 * built from this listener through SwingInvoker.invokeLater.
 */
package com.belnovio.cofac.articulo69;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.belnovio.cofac.accounting2.SwingInvoker;

class ImportListener implements PropertyChangeListener {
    final RefreshAction owner;
    ImportListener(RefreshAction owner) { this.owner = owner; }
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        SwingInvoker.invokeLater(new EnableStateUpdater(this));
    }
}
