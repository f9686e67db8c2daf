package com.belnovio.cofac.Con.actions5;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Class for enabling the action.
 *
 */
class TreeSelectionEnabler3 implements TreeSelectionListener {

	final EditAccountAction owner;

	/**
	 * Constructor.
	 * 
	 * @param editAccountAction The action to enable/disable.
	 */
	TreeSelectionEnabler3(EditAccountAction editAccountAction) {
		this.owner = editAccountAction;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Recomputes the full condition on every tree selection change, including when the
		// selection is cleared.
		owner.setEnabled(owner.isEnabledAfterAction());
	}

}
