/*
 * Updates EliminarCfdiAction's enabled state through its checkEnabled whenever a table selection
 * change has settled.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler implements ListSelectionListener {
	final EliminarCfdiAction panel;

	TableSelectionEnabler(EliminarCfdiAction panel) {
		this.panel = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			panel.setEnabled(panel.checkEnabled());
		}
	}
}
