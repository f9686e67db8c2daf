package com.belnovio.cofac.Con.callbacks;

/**
 * Only onMessage must be implemented; progress and count updates are ignored unless overridden.
 */
public interface Notifier {

    void onMessage(String msg);

    default void onProgress(int progress) {

    }

    default void onCount(int count) {

    }
}
