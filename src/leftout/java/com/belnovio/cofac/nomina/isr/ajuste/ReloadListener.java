/*
 * Reloads the concept panel's concepts on every action event it receives, ignoring the event.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadListener implements ActionListener {
	ReloadListener(ConceptoPanel owner) {
		this.owner = owner;
	}

	final ConceptoPanel owner;

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.reloadConcepts();
	}
}
