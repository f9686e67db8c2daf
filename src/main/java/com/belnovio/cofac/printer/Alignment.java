/*
 * Horizontal alignments, with a copied-array listing and exact, case-sensitive lookup by constant
 * name.
 */
package com.belnovio.cofac.printer;

public enum Alignment {
    Left,
    Center,
    Right;

    private Alignment() {
    }

    public static Alignment[] allValues() {
        return values().clone();
    }

    public static Alignment fromName(String name) {
        return Enum.valueOf(Alignment.class, name);
    }
}
