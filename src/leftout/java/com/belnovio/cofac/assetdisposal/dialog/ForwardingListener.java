/*
 * Action listener that ignores the event's details and makes the transfer dialog refresh its
 * tables each time it fires.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingListener implements ActionListener {

    final TransferMovementsDialog owner;

    ForwardingListener(TransferMovementsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.refreshTables();
    }

}
