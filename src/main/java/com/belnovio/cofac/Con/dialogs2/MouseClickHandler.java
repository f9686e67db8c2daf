/*
 * Mouse listener that calls openUpdateDetails on its UpdateInstalledDialog for every click,
 * whatever the button or click count.
 */
package com.belnovio.cofac.Con.dialogs2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickHandler extends MouseAdapter {

	final UpdateInstalledDialog owner;

	MouseClickHandler(UpdateInstalledDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		owner.openUpdateDetails();
	}
}
