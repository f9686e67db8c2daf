/*
 * Runnable that reloads the UMI table of the panel held by a DownloadTableTask, by calling that
 * panel's loadUmiTable.
 */
package com.belnovio.cofac.Con.actions2;

class RefreshTableTask implements Runnable {

    final DownloadTableTask task;

    RefreshTableTask(DownloadTableTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.loadUmiTable();
    }
}
