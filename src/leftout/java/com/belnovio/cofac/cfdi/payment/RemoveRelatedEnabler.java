/*
 * Keeps a RemoveRelatedAction's enabled state in step with a list selection by re-asking its
 * checkEnabled().
 */
package com.belnovio.cofac.cfdi.payment;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RemoveRelatedEnabler implements ListSelectionListener {

    final RemoveRelatedAction owner;
    
    RemoveRelatedEnabler(RemoveRelatedAction owner) {
	this.owner = owner;
    }
    
    @Override
    public void valueChanged(final ListSelectionEvent e) {
	// Intermediate events during a drag are skipped, so the check runs once per settled selection.
	if (!e.getValueIsAdjusting()) {
	    owner.setEnabled(owner.checkEnabled());
	}
    }
}
