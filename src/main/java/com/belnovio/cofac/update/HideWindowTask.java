/*
 * Runnable that hides the given log dialog with setVisible(false); the dialog is not disposed, so
 * it can be shown again.
 */
package com.belnovio.cofac.update;

import com.belnovio.cofac.Con.dialogs.RegistryLogDialog;

class HideWindowTask implements Runnable {

    final SchemaUpdater owner;
    final RegistryLogDialog window;

    HideWindowTask(SchemaUpdater owner, RegistryLogDialog window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.setVisible(false);
    }

}
