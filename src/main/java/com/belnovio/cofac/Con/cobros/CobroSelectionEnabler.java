/*
 * Re-evaluates a PdfMenuAction's enabled state from its checkEnabled after each finished table
 * selection change.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CobroSelectionEnabler implements ListSelectionListener {
	final PdfMenuAction panel;

	CobroSelectionEnabler(PdfMenuAction panel) {
		this.panel = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events fired while a selection is still being dragged.
		if (!e.getValueIsAdjusting()) {
			panel.setEnabled(panel.checkEnabled());
		}
	}
}
