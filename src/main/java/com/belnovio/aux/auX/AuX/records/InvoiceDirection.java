package com.belnovio.aux.auX.AuX.records;

/**
 * Invoice direction and the RFC field that identifies it
 */
public enum InvoiceDirection {
  /**
   * rfcTag is the name of the RFC field that selects this direction.
   */
  Emitidos("RfcEmisor"), // emitter RFC
  Recibidos("RfcReceptor"); // receiver RFC
  String rfcTag;
  public static InvoiceDirection[] all() {
    return InvoiceDirection.values().clone();
  }
  public static InvoiceDirection fromName(String name) {
    // Throws IllegalArgumentException unless name exactly matches a constant, case included.
    return InvoiceDirection.valueOf(InvoiceDirection.class, name);
  }
  InvoiceDirection(String tag) {
    rfcTag = tag;
  }
}
