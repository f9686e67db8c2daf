/*
 * Recomputes whether a ModifyAccessAction is enabled each time a list selection settles, ignoring
 * events sent while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener2 implements ListSelectionListener {
	final ModifyAccessAction target;

	SelectionEnableListener2(ModifyAccessAction target) {
		this.target = target;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		if (!evt.getValueIsAdjusting()) {
			target.setEnabled(target.checkEnabled());
		}
	}
}
