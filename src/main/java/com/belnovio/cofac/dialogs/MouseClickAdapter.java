/*
 * Every mouse click on the component this adapter is attached to calls openPortal on the XML file
 * selection dialog, with no check of button or click count.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickAdapter extends MouseAdapter {
	final XmlFileSelectionDialog owner;

	MouseClickAdapter(XmlFileSelectionDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
		owner.openPortal();
	}
}
