/*
 * Forwards every mouse click on the component it is attached to, with no filtering, to the owning
 * dialog's onTableClick.
 */
package com.belnovio.cofac.settings.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableClickListener extends MouseAdapter {
	final ManagementDialog owner;

	TableClickListener(ManagementDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
		owner.onTableClick();
	}
}
