package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Toggling the custom range box enables or locks the date pickers of the owner.
 */
class ActionRefreshListener implements ActionListener {

    final AnnualSalaryExport owner;

    ActionRefreshListener(AnnualSalaryExport owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateDateFields();
    }
}
