/*
 * Forwards each action event to its chart tab, so the tab re-evaluates whether its comparison
 * range fields are enabled.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComparisonRangeListener implements ActionListener {
	final ReportChartTab owner;

	ComparisonRangeListener(ReportChartTab owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		owner.updateComparacionRangoEnabled();
	}
}
