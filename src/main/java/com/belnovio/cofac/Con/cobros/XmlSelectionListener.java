/*
 * Recomputes XmlAction's enabled state through its checkEnabled once the table selection stops
 * adjusting.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class XmlSelectionListener implements ListSelectionListener {
	final XmlAction xmlAction;

	XmlSelectionListener(XmlAction detailsAction) {
		this.xmlAction = detailsAction;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			xmlAction.setEnabled(xmlAction.checkEnabled());
		}
	}
}
