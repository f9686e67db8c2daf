/*
 * Code128Set constants A, B and C, with array-copy listing and exact-name lookup via Enum.valueOf.
 */
package com.belnovio.cofac.printer;

public enum Code128Set {
    A,
    B,
    C;

    private Code128Set() {
    }

    public static Code128Set[] allValues() {
        return values().clone();
    }

    public static Code128Set fromName(String name) {
        return Enum.valueOf(Code128Set.class, name);
    }
}
