/*
 * Barcode formats accepted by the printer interface; fromName needs the exact constant name and
 * throws IllegalArgumentException otherwise.
 */
package com.belnovio.cofac.printer;

public enum BarcodeFormat2 {
    Code39,
    Code39B,
    Code93,
    Code128;

    private BarcodeFormat2() {
    }

    public static BarcodeFormat2[] allValues() {
        return values().clone();
    }

    public static BarcodeFormat2 fromName(String name) {
        return Enum.valueOf(BarcodeFormat2.class, name);
    }
}
