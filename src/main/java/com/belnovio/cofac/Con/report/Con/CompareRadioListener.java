/*
 * Action listener that passes every event on to its SatTrialBalancePanel owner's updateEndMonths
 * and ignores the event's contents.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CompareRadioListener implements ActionListener {

    final SatTrialBalancePanel owner;

    CompareRadioListener(final SatTrialBalancePanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.updateEndMonths();
    }
}
