/*
 * Refreshes the owning folio dialog's example after every key release, so it follows each edit.
 */
package com.belnovio.cofac.Con.config.forms;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RefreshKeyListener extends KeyAdapter {
    final FolioConfigDialog owner;
    RefreshKeyListener(FolioConfigDialog owner) {
        this.owner = owner;
    }
    @Override
    public void keyReleased(KeyEvent e) {
        owner.updateExample();
    }
}
