/*
 * Opens a fixed web address in the system browser each time the overtime panel's resolution link
 * label is clicked.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

class PdfLinkListener extends MouseAdapter {
	PdfLinkListener(OvertimePanel panel) {
		this.panel = panel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		try {
			Desktop.getDesktop().browse(new URI("https://www.internet2.scjn.gob.mx/contra2as/PDF/CT-2018-107.PDF"));
		} catch (Exception ex) {
			// Failures such as an unsupported desktop or a malformed address are rethrown
			// unchecked on the event thread.
			throw new RuntimeException(ex);
		}
	}

	final OvertimePanel panel;
}
