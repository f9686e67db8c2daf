/*
 * Action listener that passes every event on to its ReportChartTab owner's
 * updateComparacionEnabled and ignores the event's contents.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChartRefreshListener implements ActionListener {

    final ReportChartTab owner;

    ChartRefreshListener(final ReportChartTab owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.updateComparacionEnabled();
    }
}
