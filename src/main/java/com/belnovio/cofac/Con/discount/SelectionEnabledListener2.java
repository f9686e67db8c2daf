/*
 * Selection listener that recomputes the enabled state of a ModifyChargeAction2 once a selection
 * change is finished.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener2 implements ListSelectionListener{
	final ModifyChargeAction2 owner;

	SelectionEnabledListener2(ModifyChargeAction2 owner){
		this.owner=owner;
	}

	@Override
	public void valueChanged(ListSelectionEvent e){
		// Events still marked as adjusting are skipped, so a drag selection triggers one recompute
		// at its end.
		if (!e.getValueIsAdjusting()){
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
