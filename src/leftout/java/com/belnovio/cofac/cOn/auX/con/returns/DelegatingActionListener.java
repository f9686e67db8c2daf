/*
 * Listener that forwards every action event to its FormDialog's onAction, ignoring the event
 * itself.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener {

	DelegatingActionListener(FormDialog form) {
		this.owner = form;
	}
	final FormDialog owner;
	@Override
	public void actionPerformed(final ActionEvent event) {
		owner.onAction();
	}
}
