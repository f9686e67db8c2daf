/*
 * Unchecked exception whose only constructor requires a detail message string.
 */
package com.belnovio.aux.error;

public class SatLoginError  extends RuntimeException{
    public SatLoginError(String message) {
        super(message);
    }
}
