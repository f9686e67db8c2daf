/*
 * Action listener that answers every action event by calling populateDays on its owning
 * DownloadTypeDialog4.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SearchActionListener implements ActionListener {

    final DownloadTypeDialog4 owner;

    SearchActionListener(DownloadTypeDialog4 pOwner) {
        this.owner = pOwner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.populateDays();
    }
}
