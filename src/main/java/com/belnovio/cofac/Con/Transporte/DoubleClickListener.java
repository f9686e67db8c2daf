/*
 * Mouse listener that asks the owning addenda panel to edit its selected node on a double click.
 */
package com.belnovio.cofac.Con.Transporte;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class DoubleClickListener extends MouseAdapter {
	final AddendaPanel owner;

	@Override
	public void mouseClicked(MouseEvent e) {
		// The check is for exactly two clicks, so a third rapid click, with a count of 3, does not
		// trigger another edit.
		if (e.getClickCount() == 2) {
			owner.editSelectedNode();
		}
	}
}
