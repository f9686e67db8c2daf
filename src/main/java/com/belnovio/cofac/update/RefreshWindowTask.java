/*
 * Runnable whose run calls showDialog on the held log window to display it again; owner is stored
 * but not read here.
 */
package com.belnovio.cofac.update;

import com.belnovio.cofac.Con.dialogs.RegistryLogDialog;

class RefreshWindowTask implements Runnable {

    final SchemaUpdater owner;
    final RegistryLogDialog window;

    RefreshWindowTask(SchemaUpdater owner, RegistryLogDialog window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.showDialog();
    }

}
