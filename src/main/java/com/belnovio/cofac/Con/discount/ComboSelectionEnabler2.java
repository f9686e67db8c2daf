/*
 * Combo item listener that makes a ModificarCuentaAction recompute its enabled state whenever a
 * new item becomes selected.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComboSelectionEnabler2 implements ItemListener {
	ComboSelectionEnabler2(final ModificarCuentaAction modificarCuentaAction) {
		this.owner=modificarCuentaAction;
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		// A combo change fires DESELECTED for the old item and SELECTED for the new one, so
		// filtering on SELECTED checks the state once per change.
		if(e.getStateChange()==ItemEvent.SELECTED) {
			owner.setEnabled(owner.checkEnabled());
		}			
	}
	final ModificarCuentaAction owner;
}
