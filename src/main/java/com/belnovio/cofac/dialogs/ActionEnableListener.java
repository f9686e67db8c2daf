/*
 * Keeps EditConceptoAction's enabled state in step with a list selection. It calls checkEnabled
 * only after the selection stops adjusting.
 */
package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionEnableListener
		implements ListSelectionListener {
	final EditConceptoAction button;

	ActionEnableListener(EditConceptoAction button) {
		this.button = button;
	}

	@Override
	public void valueChanged (ListSelectionEvent evt) {
		if (!evt.getValueIsAdjusting()) {
			this.button.setEnabled(this.button.checkEnabled());
		}
	}
}
