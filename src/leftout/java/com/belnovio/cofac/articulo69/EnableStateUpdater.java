/*
 * Runnable that enables or disables the listener's owner according to that owner's shouldEnable()
 * result each time it runs.
 */
package com.belnovio.cofac.articulo69;

class EnableStateUpdater implements Runnable {
    final ImportListener listener;

    EnableStateUpdater(ImportListener importlistener) {
        super();
        listener = importlistener;
    }

    @Override
    public void run() {
        listener.owner.setEnabled(listener.owner.shouldEnable());
    }
}
