/*
 * Marker interface with no members; implementers gain no behavior from it.
 */
package com.belnovio.cofac.printer;

public interface PrinterOption {
}
