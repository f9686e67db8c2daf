/*
 * Keeps the owning EditPerceptionAction's enabled state in step with the selection, recomputing it
 * from checkEnabled.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionListener implements ListSelectionListener 
{
	final EditPerceptionAction owner;
	
	RowSelectionListener(final EditPerceptionAction owner) {
		this.owner = owner;
	}
	
    @Override
    public void valueChanged(final ListSelectionEvent evt) {
        // Ignores events marked as still adjusting, so the check runs once per final selection.
        if (!evt.getValueIsAdjusting()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
