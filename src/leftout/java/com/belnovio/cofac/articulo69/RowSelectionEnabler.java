/*
 * Listens for list selection changes and sets the SelectionOwner's enabled state from its
 * checkEnabled result. Events fired while the selection is still adjusting are ignored.
 */
package com.belnovio.cofac.articulo69;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionEnabler implements ListSelectionListener {
	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		if (!event.getValueIsAdjusting()) {
			this.owner.setEnabled(this.owner.checkEnabled());
		}
	}
	RowSelectionEnabler(SelectionOwner owner) {
		this.owner = owner;
	}
	final SelectionOwner owner;
}
