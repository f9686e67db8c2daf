/*
 * Recomputes the owning EditStudentAction's enabled state from its own checkEnabled result
 * whenever an item becomes selected.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateEnabler implements ItemListener 
{
    final EditStudentAction owner;
	
    ItemStateEnabler(final EditStudentAction owner) {
        this.owner = owner;
    }
    
    @Override
    public void itemStateChanged(final ItemEvent evt) {
        // 1 is ItemEvent.SELECTED, so deselection events are ignored.
        if (1 == evt.getStateChange()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
