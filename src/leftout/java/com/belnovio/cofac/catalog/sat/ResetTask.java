/*
 * Wraps the given catalog panel's reset call in a Runnable so it can be run as a task.
 */
package com.belnovio.cofac.catalog.sat;

class ResetTask implements Runnable {
    final CatalogPanel catalog;

    ResetTask(CatalogPanel catalog) {
        this.catalog = catalog;
    }

    @Override
    public void run() {
        this.catalog.reset();
    }
}
