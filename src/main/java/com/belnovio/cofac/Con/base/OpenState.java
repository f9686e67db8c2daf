/*
 * An enum with closed and opened states that can be parsed from a name and copied.
 */
package com.belnovio.cofac.Con.base;

enum OpenState {

    CLOSED,
    OPENED;

    public static OpenState[] copyValues() {
        return values().clone();
    }

    public static OpenState parse(String value) {
        // A name with no exactly matching constant throws IllegalArgumentException.
        return Enum.valueOf(OpenState.class, value);
    }
}
