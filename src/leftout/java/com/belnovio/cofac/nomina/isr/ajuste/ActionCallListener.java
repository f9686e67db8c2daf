/*
 * Forwards every action event to the owning panel's performCall method and ignores the event's
 * contents.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionCallListener implements ActionListener {

	final ActionPanel owner;

	ActionCallListener(ActionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		owner.performCall();
	}
}
