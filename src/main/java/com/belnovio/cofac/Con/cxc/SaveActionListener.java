/*
 * Plain ActionListener that sends every action event to ImportSettingsPanel.updateAutoImportState
 * without looking at the event.
 */
package com.belnovio.cofac.Con.cxc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveActionListener implements ActionListener {
    SaveActionListener(ImportSettingsPanel owner1) {
        this.owner = owner1;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.updateAutoImportState();
    }

    final ImportSettingsPanel owner;
}
