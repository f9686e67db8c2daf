package com.belnovio.cofac.articulo69;

/**
 * When run, calls reset on the owner held by the given DeferredSyncTask.
 */
class ResetRunnable implements Runnable {
    final DeferredSyncTask owner;

    ResetRunnable(DeferredSyncTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.reset();
    }
}
