/*
 * Runnable that stores compute()'s return value in result, read back through getResult() after
 * run().
 */
package com.belnovio.cofac.accounting2;

public abstract class AsyncValueTask<T> implements Runnable {
    T result;

    public T getResult() {
        return result;
    }

    @Override
    public final void run() {
        result = compute();
    }

    public abstract T compute();
}
