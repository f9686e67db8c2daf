/*
 * Unchecked exception that carries a message plus a string code; the no-argument constructor
 * leaves both message and code null.
 */
package com.belnovio.cofac.util.exception;

public class CodedException extends RuntimeException {

    String code = null;

    public CodedException(String message, String code) {
        super(message);
        this.code = code;
    }

    public CodedException() {
        super();
    }

    public String getCode() {
        return code;
    }
}
