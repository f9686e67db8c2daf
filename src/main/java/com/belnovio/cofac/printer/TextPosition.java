package com.belnovio.cofac.printer;

public enum TextPosition {
    None,
    Below,
    Above;

    private TextPosition() {
    }

    public static TextPosition[] allValues() {
        return values().clone();
    }

    /**
     * Case-sensitive exact name match; an unknown name throws IllegalArgumentException.
     */
    public static TextPosition fromName(String name) {
        return Enum.valueOf(TextPosition.class, name);
    }
}
