/*
 * Unchecked exception with an optional message, adding nothing beyond RuntimeException itself.
 */
package com.belnovio.cofac.util.exception;

public class CofacException extends RuntimeException {

    public CofacException(String message) {
        super(message);
    }

    public CofacException() {
        super();
    }
}
