/*
 * Re-evaluates whether the owning DeletePerceptionAction is enabled once a list selection change
 * has settled.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabler implements ListSelectionListener 
{
    final DeletePerceptionAction owner;
    
    ListSelectionEnabler(DeletePerceptionAction owner) {
        this.owner = owner;
    }
    
    @Override
    public void valueChanged(final ListSelectionEvent evt) {
        // Skips intermediate events, such as those during a drag, so checkEnabled runs once per
        // finished selection.
        if (!evt.getValueIsAdjusting()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
