package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * On an action event, saves the owner's override flag at once.
 */
class RefreshListener implements ActionListener {
    final ExportFormatPanel owner;

    RefreshListener(ExportFormatPanel owner) {
        this.owner  =  owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.owner.saveOverrideFlag(true);
    }
}
