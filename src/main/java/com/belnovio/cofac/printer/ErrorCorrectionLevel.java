/*
 * Error correction levels L, M, Q and H for QR codes; lookup by name is exact and case-sensitive.
 */
package com.belnovio.cofac.printer;

public enum ErrorCorrectionLevel {
    L,
    M,
    Q,
    H;

    private ErrorCorrectionLevel() {
    }

    public static ErrorCorrectionLevel[] allValues() {
        return values().clone();
    }

    public static ErrorCorrectionLevel fromName(String name) {
        return Enum.valueOf(ErrorCorrectionLevel.class, name);
    }
}
