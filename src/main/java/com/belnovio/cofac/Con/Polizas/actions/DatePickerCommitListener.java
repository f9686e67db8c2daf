/*
 * Reacts to a date picker's commit by asking the poliza form to update its numero.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DatePickerCommitListener implements ActionListener {

    final PolizaFormPanel formPanel;

    DatePickerCommitListener(PolizaFormPanel formPanel) {
        this.formPanel = formPanel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Other action commands from the same source are ignored.
        if ("datePickerCommit".equals(event.getActionCommand())) {
            this.formPanel.updateNumero(false);
        }
    }
}
