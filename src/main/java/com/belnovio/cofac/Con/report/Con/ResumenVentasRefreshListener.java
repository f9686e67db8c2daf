package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * On every action event this calls updateYearEndEnabled on the IncomeStatementReport it was built
 * with.
 */
class ResumenVentasRefreshListener implements ActionListener {

    final IncomeStatementReport report;

    ResumenVentasRefreshListener(IncomeStatementReport report) {
        this.report = report;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.report.updateYearEndEnabled();
    }

}
