/*
 * Sets an ImprimirAction2's enabled state from its checkEnabled once a table selection change is
 * complete.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionEnabler implements ListSelectionListener {
	final ImprimirAction2 panel;

	RowSelectionEnabler(ImprimirAction2 panel) {
		this.panel = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			panel.setEnabled(panel.checkEnabled());
		}
	}
}
