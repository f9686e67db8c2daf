/*
 * Each action event makes the owner reload its period list, whatever the event's source.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleActionListener implements ActionListener {
	final PeriodSelectionDialog owner;

	ToggleActionListener(final PeriodSelectionDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.reloadPeriods();
	}
}
