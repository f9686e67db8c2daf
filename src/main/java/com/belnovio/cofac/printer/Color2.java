/*
 * Two text colors; the printer implementation uses White as its default style color.
 */
package com.belnovio.cofac.printer;

public enum Color2 {
    White,
    Black;

    private Color2() {
    }

    public static Color2[] allValues() {
        return values().clone();
    }

    public static Color2 fromName(String name) {
        return Enum.valueOf(Color2.class, name);
    }
}
