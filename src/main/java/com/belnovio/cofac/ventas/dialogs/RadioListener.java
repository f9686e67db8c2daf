package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the chosen level of detail to the section checkboxes of PrintCutDialog.
 */
class RadioListener implements ActionListener {

    final PrintCutDialog owner;

    RadioListener(PrintCutDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.syncCheckboxes();
    }
}
