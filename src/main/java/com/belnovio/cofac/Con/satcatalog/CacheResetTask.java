/*
 * Runnable that, when run, resets the owner importer's panel through owner.panel.reset().
 */
package com.belnovio.cofac.Con.satcatalog;

class CacheResetTask implements Runnable{
    final CatalogFileImporter owner;

    @Override
    public void run() {
        owner.panel.reset();
    }

    CacheResetTask(CatalogFileImporter owner) {
        this.owner = owner;
    }
}
