package com.belnovio.error;

/**
 * Unchecked exception; the cause-only constructor takes its message from cause.toString() whenever
 * cause is non-null.
 */
public class BelnovioRuntimeException extends RuntimeException {

   /**
    * Creates a new instance of <code>BelnovioRuntimeException</code> without detail message.
    */
   public BelnovioRuntimeException() {
   }


   /**
    * Constructs an instance of <code>BelnovioRuntimeException</code> with the specified detail message.
    *
    * @param message the detail message.
    */
   public BelnovioRuntimeException(String message) {
      super(message);
   }

   public BelnovioRuntimeException(Exception cause) {
      super(cause);
   }
}
