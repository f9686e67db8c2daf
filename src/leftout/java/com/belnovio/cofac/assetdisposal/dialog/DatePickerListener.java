/*
 * Reacts only to the "datePickerCommit" action command, by calling
 * PolizaPanel.updateNumero(false); every other command is ignored.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DatePickerListener implements ActionListener {

    final PolizaPanel owner;

    DatePickerListener(final PolizaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        if ("datePickerCommit".equals(e.getActionCommand())) {
            owner.updateNumero(false);
        }
    }
}
