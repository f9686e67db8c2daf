/*
 * Text border styles; allValues hands out a copy callers may modify, and fromName matches names
 * exactly.
 */
package com.belnovio.cofac.printer;

public enum BorderStyle2 {
    None,
    Simple,
    Double;

    private BorderStyle2() {
    }

    public static BorderStyle2[] allValues() {
        return values().clone();
    }

    public static BorderStyle2 fromName(String name) {
        return Enum.valueOf(BorderStyle2.class, name);
    }
}
