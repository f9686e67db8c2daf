/*
 * Whenever any property change reaches it, tells the owning panel to recompute its enabled state
 * without inspecting the event.
 */
package com.belnovio.cofac.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyForwarder implements PropertyChangeListener {
    final ListComboBoxPanel owner;

    PropertyForwarder(ListComboBoxPanel owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.updateEnabled();
    }
}
