package com.belnovio.cofac.update;

import com.belnovio.cofac.dialogs.LogDialog;

/**
 * Runnable that hides the log window when run; owner is stored but not read here.
 */
class HideWindowTask implements Runnable {

    final DatabaseUpdater owner;
    final LogDialog window;

    HideWindowTask(DatabaseUpdater owner, LogDialog window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.setVisible(false);
    }

}
