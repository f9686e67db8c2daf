/*
 * Forwards any action event, whatever its source or command, to cancel() on the owning
 * SettlementCancelAction.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DistribucionActionListener implements ActionListener {

    final SettlementCancelAction owner;

    DistribucionActionListener(SettlementCancelAction owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.cancel();
    }
}
