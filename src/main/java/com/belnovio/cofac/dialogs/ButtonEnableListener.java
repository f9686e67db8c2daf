/*
 * Keeps EditAction2's enabled state in step with a list selection. It calls checkEnabled only
 * after the selection stops adjusting.
 */
package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ButtonEnableListener
		implements ListSelectionListener {
	final EditAction2 dialog;

	ButtonEnableListener(EditAction2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public void valueChanged (ListSelectionEvent evt) {
		if (!evt.getValueIsAdjusting()) {
			this.dialog.setEnabled(this.dialog.checkEnabled());
		}
	}
}
