/*
 * Forwards every action event to the owner dialog's focusNextField, ignoring the event's source
 * and contents.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FocusNextFieldListener implements ActionListener {
	final PropertyLineItemDialog owner;
	FocusNextFieldListener(PropertyLineItemDialog owner) {
		this.owner=owner;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.focusNextField();
	}
}
