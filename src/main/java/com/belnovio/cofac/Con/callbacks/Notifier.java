package com.belnovio.cofac.Con.callbacks;

/**
 * Only onMessage must be implemented; total and count updates are ignored unless overridden.
 */
public interface Notifier {

    void onMessage(String msg);

    default void onTotal(int total) {

    }

    default void onCount(int count) {

    }
}
