/*
 * Unchecked exception that may be created with or without a message.
 */
package com.belnovio.aux.error;

public class SatGeneralError extends RuntimeException {
    public SatGeneralError(String message) {
        super(message);
    }
    public SatGeneralError() {
        super();
    }
}
