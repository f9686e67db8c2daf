/*
 * Forwards every action event, whatever its source or command, to the owning panel's
 * deleteSelected method.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionForwarder implements ActionListener {
	final PageableTablePanel owner;

	ButtonActionForwarder(PageableTablePanel aThis) {
		this.owner = aThis;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.deleteSelected();
	}
}
