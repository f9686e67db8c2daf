/*
 * Line item kinds REGULAR and ORDEN_SERVICIO, with helpers to copy the constants and look one up
 * by name.
 */
package com.belnovio.cofac.cartaporte.ui;

public enum LineType {
    REGULAR, ORDEN_SERVICIO;

    public static LineType[] copyValues() {
        return values().clone();
    }

    /**
     * Matches exactly and case-sensitively: "regular" throws IllegalArgumentException, and null
     * throws NullPointerException.
     */
    public static LineType fromName(String name) {
        return LineType.valueOf(LineType.class, name);
    }
}
