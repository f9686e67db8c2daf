/*
 * Registered on IncomeStatementReport's year-end checkbox, it re-runs updateComparisonFields on
 * each click so the period combo's enabled state follows the checkbox.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Refreshes the enabled state of the period combo.
 */
class PeriodComboListener implements ActionListener {

    final IncomeStatementReport owner;

    PeriodComboListener(final IncomeStatementReport owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.updateComparisonFields();
    }
}
