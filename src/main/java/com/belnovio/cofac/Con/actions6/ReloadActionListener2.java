/*
 * Lets any component that fires action events make its AccountingSettingsPanel recompute date
 * options, with the owner fixed at construction.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadActionListener2 implements ActionListener {
    final AccountingSettingsPanel owner;

    ReloadActionListener2(AccountingSettingsPanel owner) {
        this.owner = owner;
    }

    /**
     * Any action event runs updateDateOptionsState.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The event's source and command are ignored.
        owner.updateDateOptionsState();
    }
}
