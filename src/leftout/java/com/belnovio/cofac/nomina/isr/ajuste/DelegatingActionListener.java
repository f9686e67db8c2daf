/*
 * Forwards every action event from the component it is registered on to the panel's
 * dispatchAction, without looking at the event itself.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener {
	DelegatingActionListener(ActionPanel owner) {
		this.owner = owner;
	}

	final ActionPanel owner;

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.dispatchAction();
	}
}
