/*
 * Forwards each action event to the sales panel so it re-evaluates which period fields are
 * enabled.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrintDateListener implements ActionListener {
	final PdvSalesReportPanel owner;

	PrintDateListener(PdvSalesReportPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		owner.updatePeriodFieldsEnabled();
	}
}
