/*
 * Lists three depreciation modes. getAll returns a fresh array copy of the constants, so callers
 * may change it freely.
 */
package com.belnovio.cofac.Con.Polizas.actions;

public enum DepreciationType {

    Depreciacion,
    DeduccionInmediata,
    DeduccionInmediataActualizacion;

    public static DepreciationType[] getAll() {
        return DepreciationType.values().clone();
    }

    /**
     * Enum.valueOf needs the exact constant name, for example "DeduccionInmediata"; an unknown
     * name throws IllegalArgumentException.
     */
    public static DepreciationType parse(final String ord) {
        return Enum.valueOf(DepreciationType.class, ord);
    }
}
