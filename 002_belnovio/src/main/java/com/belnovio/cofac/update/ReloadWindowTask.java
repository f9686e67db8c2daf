package com.belnovio.cofac.update;

import com.belnovio.cofac.dialogs.LogDialog;

class ReloadWindowTask implements Runnable {

    final DatabaseUpdater owner;
    final LogDialog window;

    ReloadWindowTask(DatabaseUpdater owner, LogDialog window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.showLog();
    }

}
