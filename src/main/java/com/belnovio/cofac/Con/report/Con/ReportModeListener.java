/*
 * Action listener that passes every event on to its BalanceGeneralPanel owner's
 * updatePeriodEnabled and ignores the event's contents.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReportModeListener implements ActionListener {

    final BalanceGeneralPanel owner;

    ReportModeListener(final BalanceGeneralPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.updatePeriodEnabled();
    }
}
