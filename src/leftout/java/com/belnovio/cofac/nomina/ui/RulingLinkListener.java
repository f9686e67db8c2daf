/*
 * Mouse listener on the ruling label that opens the ruling's document in the system's default
 * browser whenever the label is clicked.
 */
package com.belnovio.cofac.nomina.ui;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

class RulingLinkListener extends MouseAdapter {

	final OvertimeHoursPanel owner;
	
	RulingLinkListener(OvertimeHoursPanel owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		try {
			Desktop.getDesktop().browse(new URI("https://www.internet2.scjn.gob.mx/contra2as/PDF/CT-2018-107.PDF"));
		} catch (Exception ex) {
			// Any failure to open the browser, including an unsupported Desktop, is rethrown
			// unchecked.
			throw new RuntimeException(ex);
		}
	}
	
}
