/*
 * Wraps a value-returning computation as a Runnable: run stores what compute returns, and
 * getResult returns null until then.
 */
package com.belnovio.cofac.util2;

public abstract class ComputeTask<T> implements Runnable {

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
