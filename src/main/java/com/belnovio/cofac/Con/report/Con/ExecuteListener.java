/*
 * Forwards each action event to its chart tab, which then recomputes whether its range fields are
 * enabled.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExecuteListener implements ActionListener {
	final ReportChartTab owner;

	ExecuteListener(ReportChartTab owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		owner.updateRangoEnabled();
	}
}
