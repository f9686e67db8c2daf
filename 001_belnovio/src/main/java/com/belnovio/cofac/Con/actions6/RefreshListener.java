package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * On an action event, calls AnnualIsrPanel.refresh for the owner with true.
 */
class RefreshListener implements ActionListener {
    final AnnualIsrPanel owner;

    RefreshListener(AnnualIsrPanel owner) {
        this.owner  =  owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AnnualIsrPanel.refresh(this.owner, true);
    }
}
