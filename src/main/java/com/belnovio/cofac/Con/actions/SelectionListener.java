/*
 * Forwards each completed table selection change to the owning panel as a TABLE_ROW_SELECTION
 * event with null values, skipping intermediate events fired while the selection is still
 * adjusting.
 */
package com.belnovio.cofac.Con.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionListener implements ListSelectionListener {

	final PojoPagedPanel owner;
	SelectionListener(final PojoPagedPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if(!e.getValueIsAdjusting()) {
			owner.fireObjectChange("TABLE_ROW_SELECTION", null, null);
		}					
	}

}
