/*
 * Unchecked exception whose single constructor takes a detail message string.
 */
package com.belnovio.aux.error;

public class SatRuntimeError extends RuntimeException {
    public SatRuntimeError(String message) {
        super(message);
    }
}
