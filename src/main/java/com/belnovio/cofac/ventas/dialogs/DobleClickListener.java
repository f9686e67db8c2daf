/*
 * Forwards any property-change event it receives to its owner's confirm(), ignoring the event;
 * ProductoSelectorDialog registers it for table double clicks.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DobleClickListener implements PropertyChangeListener {

    final ProductoSelectorDialog owner;

    DobleClickListener(final ProductoSelectorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.confirm();
    }

}
