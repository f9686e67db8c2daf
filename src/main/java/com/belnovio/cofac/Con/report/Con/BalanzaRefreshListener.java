package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * On every action event this calls updateMonthRangeEnabled on the SatTrialBalancePanel it was built
 * with.
 */
class BalanzaRefreshListener implements ActionListener {

    final SatTrialBalancePanel report;

    BalanzaRefreshListener(SatTrialBalancePanel report) {
        this.report = report;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.report.updateMonthRangeEnabled();
    }

}
