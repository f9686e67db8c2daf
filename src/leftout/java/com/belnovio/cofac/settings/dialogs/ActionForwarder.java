/*
 * Relays every action event to the owning ActionPanel's onAction method, discarding the event
 * object itself.
 */
package com.belnovio.cofac.settings.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {

	final ActionPanel owner;

	ActionForwarder(final ActionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		owner.onAction();
	}

}
