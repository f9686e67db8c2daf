/*
 * Recomputes a CreateUnifiedPolicyAction's enabled state through isEnabledAfterAction whenever the
 * table selection stops adjusting.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CreateUnifiedPolicyListener implements ListSelectionListener {

	final CreateUnifiedPolicyAction action;

	CreateUnifiedPolicyListener(CreateUnifiedPolicyAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.isEnabledAfterAction());
		}
	}
}
