/*
 * Selection listener that refreshes the owning commission action's enabled state once a list
 * selection settles, ignoring the interim events fired while the user is still adjusting it.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabler implements ListSelectionListener {

	final AssignCommissionsAction owner;

	ListSelectionEnabler(AssignCommissionsAction owner0) {
		owner = owner0;
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		if (event.getValueIsAdjusting()==false) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
