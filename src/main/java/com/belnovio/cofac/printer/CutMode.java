/*
 * Cut modes passed to feedAndCut; fromName throws IllegalArgumentException for any name not
 * matching exactly.
 */
package com.belnovio.cofac.printer;

public enum CutMode {
    Full,
    Partial;

    private CutMode() {
    }

    public static CutMode[] allValues() {
        return values().clone();
    }

    public static CutMode fromName(String name) {
        return Enum.valueOf(CutMode.class, name);
    }
}
