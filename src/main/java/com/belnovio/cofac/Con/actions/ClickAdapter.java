/*
 * Answers every mouse click on the component it is added to by calling getPropertySupport on its
 * AboutPanel.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickAdapter extends MouseAdapter {
	final AboutPanel owner;

	ClickAdapter(AboutPanel owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		this.owner.getPropertySupport();
	}
}
