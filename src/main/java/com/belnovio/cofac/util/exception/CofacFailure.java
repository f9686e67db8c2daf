/*
 * Unchecked exception with an optional message, adding nothing beyond RuntimeException itself.
 */
package com.belnovio.cofac.util.exception;

public class CofacFailure extends RuntimeException {

    public CofacFailure(String message) {
        super(message);
    }

    public CofacFailure() {
        super();
    }
}
