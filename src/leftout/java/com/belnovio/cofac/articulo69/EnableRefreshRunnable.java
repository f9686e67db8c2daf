/*
 * Recomputes the enabled state of the listener's owner by passing that owner's checkEnabled result
 * to its setEnabled.
 */
package com.belnovio.cofac.articulo69;

class EnableRefreshRunnable implements Runnable {
    final SyncStateListener owner;

    EnableRefreshRunnable(SyncStateListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.setEnabled(owner.owner.checkEnabled());
    }
}
