/*
 * Runnable with the same effect as RefreshWindowTask: run calls showDialog on the held log window,
 * and owner is not read.
 */
package com.belnovio.cofac.update;

import com.belnovio.cofac.Con.dialogs.RegistryLogDialog;

class ReloadWindowTask implements Runnable {

    final SchemaUpdater owner;
    final RegistryLogDialog window;

    ReloadWindowTask(SchemaUpdater owner, RegistryLogDialog window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.showDialog();
    }

}
