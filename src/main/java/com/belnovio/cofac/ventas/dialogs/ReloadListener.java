package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Forwards every property change, whatever its name or values, to confirm on the owning
 * OrderSelectionDialog.
 */
class ReloadListener implements PropertyChangeListener {

    ReloadListener(OrderSelectionDialog owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        owner.confirm();
    }

    final OrderSelectionDialog owner;
}
