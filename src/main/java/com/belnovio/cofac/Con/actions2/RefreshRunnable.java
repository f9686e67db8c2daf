/*
 * Runnable that reloads the UMA table by calling loadUmaTable() on the panel field of its
 * UmaImportTask, read only when run() executes.
 */
package com.belnovio.cofac.Con.actions2;

class RefreshRunnable implements Runnable {

    final UmaImportTask owner;

    RefreshRunnable(UmaImportTask lpt) {
        owner = lpt;
    }

    public void run() {
        owner.panel.loadUmaTable();
    }

}
