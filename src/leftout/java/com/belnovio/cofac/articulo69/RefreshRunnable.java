package com.belnovio.cofac.articulo69;

/**
 * When run, calls refresh on the controller of the given CfdiDownloadTask.
 */
class RefreshRunnable implements Runnable {
    final CfdiDownloadTask owner;

    RefreshRunnable(CfdiDownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.controller.refresh();
    }
}
