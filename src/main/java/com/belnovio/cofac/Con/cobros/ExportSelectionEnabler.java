/*
 * Refreshes a ModificarPolizaAction's enabled state from its isEnabledAfterAction after each
 * completed table selection change.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ExportSelectionEnabler implements ListSelectionListener {
	final ModificarPolizaAction panel;

	ExportSelectionEnabler(ModificarPolizaAction panel) {
		this.panel = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events are ignored, so the check runs once per finished change.
		if (!e.getValueIsAdjusting()) {
			panel.setEnabled(panel.isEnabledAfterAction());
		}
	}
}
