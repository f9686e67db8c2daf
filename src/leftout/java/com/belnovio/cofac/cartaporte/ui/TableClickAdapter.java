/*
 * Calls the dialog's editarPartida on every mouse click, of any button and any click count.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableClickAdapter extends MouseAdapter {
	final ItemDialog owner;
	TableClickAdapter(ItemDialog owner) {
		this.owner=owner;
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		owner.editarPartida();
	}	
}
