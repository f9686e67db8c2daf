/*
 * Mouse listener that starts licence registration on its owning about panel whenever it is
 * clicked, with any button.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickListener extends MouseAdapter {
	final AboutPanel owner;
	MouseClickListener(final AboutPanel owner) {
		this.owner = owner;
		super();
	}
	@Override
	public void mouseClicked(MouseEvent arg0) {
		owner.registerLicence();
	}
	
}
