/*
 * Reacts to any action event by calling updatePeriodFieldsEnabled on the AccountMovementsReport
 * given at construction; the event itself is ignored.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CheckComprarListener implements ActionListener {
	final AccountMovementsReport owner;
	CheckComprarListener(final AccountMovementsReport owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.updatePeriodFieldsEnabled();
	}
}
