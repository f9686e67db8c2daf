/*
 * On any action event, whatever its source or command, makes the ChequePaymentDialog owner run
 * refreshOriginAccounts.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectRowsListener implements ActionListener {

    final ChequePaymentDialog owner;

    SelectRowsListener(ChequePaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.refreshOriginAccounts();
    }

}
