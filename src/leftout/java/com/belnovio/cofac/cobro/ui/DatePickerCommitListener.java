/*
 * Acts only on action events whose command is "datePickerCommit", calling updateNumero(false) on
 * the owning PolizaEditor; every other command is ignored.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DatePickerCommitListener implements ActionListener {

    final PolizaEditor owner;

    DatePickerCommitListener(PolizaEditor owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("datePickerCommit".equals(e.getActionCommand())) {
            owner.updateNumero(false);
        }
    }
}
