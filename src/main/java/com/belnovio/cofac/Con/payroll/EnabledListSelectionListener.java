/*
 * Keeps a DeleteXmlAction's enabled state in step with a selection, re-checking only after the
 * selection stops adjusting.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledListSelectionListener implements ListSelectionListener {
	final DeleteXmlAction panel;

	EnabledListSelectionListener(DeleteXmlAction panel) {
		this.panel = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if(!e.getValueIsAdjusting()) {
			panel.setEnabled(panel.checkEnabled());
		}
	}
}
