package com.belnovio.cofac.update;

import com.belnovio.cofac.dialogs.LogDialog;

class RefreshWindowTask implements Runnable {

    final DatabaseUpdater owner;
    final LogDialog window;

    RefreshWindowTask(DatabaseUpdater owner, LogDialog window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.showLog();
    }

}
