/*
 * Recomputes whether a DeleteBranchAction2 is enabled each time a list selection settles, ignoring
 * events sent while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener3 implements ListSelectionListener {
	final DeleteBranchAction2 target;

	SelectionEnableListener3(DeleteBranchAction2 target) {
		this.target = target;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		if (!evt.getValueIsAdjusting()) {
			target.setEnabled(target.checkEnabled());
		}
	}
}
