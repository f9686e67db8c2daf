/*
 * Recomputes the owning folio dialog's example whenever an action event is fired.
 */
package com.belnovio.cofac.Con.config.forms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {
    final FolioConfigDialog owner;
    RefreshActionListener(FolioConfigDialog owner) {
        this.owner = owner;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateExample();
    }
}
