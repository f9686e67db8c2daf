/*
 * Action listener that ignores the event's details and calls handleAction on the form owner it was
 * built with.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRefreshListener implements ActionListener {

	final NominaFormOwner owner;

	ActionRefreshListener(NominaFormOwner owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		owner.handleAction();
	}
}
