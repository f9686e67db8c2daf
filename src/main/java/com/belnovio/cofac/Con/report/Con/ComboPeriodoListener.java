/*
 * Reacts to any action event by calling updatePeriodFieldsEnabled on the SalesSummaryReport given
 * at construction, without reading the event's source or command.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboPeriodoListener implements ActionListener {	
	final SalesSummaryReport owner;
	
	ComboPeriodoListener(final SalesSummaryReport owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
			owner.updatePeriodFieldsEnabled();				
	}
}
