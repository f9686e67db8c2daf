/*
 * Action listener that, on any event, makes its BalanceReportPanel recompute which month-range
 * fields are enabled.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FilterRefreshListener implements ActionListener {

	final BalanceReportPanel owner;
	
	FilterRefreshListener(BalanceReportPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		owner.updateMonthRangeEnabled();
	}
}
