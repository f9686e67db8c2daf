/*
 * Declares three operation modes, with helpers that copy the constants and look one up by its
 * exact name.
 */
package com.belnovio.cofac.ventas.dialogs;

enum OperationMode {
    ADD,
    EDIT,
    ADD_DOM;

    public static OperationMode[] valuesCopy() {
        return values().clone();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null.
     */
    public static OperationMode fromName(String name) {
        return valueOf(OperationMode.class, name);
    }
}
