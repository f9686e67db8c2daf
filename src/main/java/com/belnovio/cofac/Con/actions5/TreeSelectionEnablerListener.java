/*
 * Tree selection listener that, on each selection change, sets AddSameLevelAccountAction's enabled
 * state from its isEnabledAfterAction check and ignores the event details.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionEnablerListener implements TreeSelectionListener {
	TreeSelectionEnablerListener(AddSameLevelAccountAction action) {
		this.action=action;
	}

	final AddSameLevelAccountAction action;
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		action.setEnabled(action.isEnabledAfterAction());
	}
}
