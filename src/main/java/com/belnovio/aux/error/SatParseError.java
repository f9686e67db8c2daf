/*
 * Unchecked exception, built either bare or with a detail message.
 */
package com.belnovio.aux.error;

public class SatParseError extends RuntimeException {
    public SatParseError(String message) {
        super(message);
    }
    public SatParseError() {
        super();
    }
}
