package com.belnovio.cofac.printer;

/** QR code model. */
public enum QrModel {
    /**
     * In EscPosPrinter only M1 selects model 1. Any other value prints as model 2.
     */
    M1,
    M2
}
