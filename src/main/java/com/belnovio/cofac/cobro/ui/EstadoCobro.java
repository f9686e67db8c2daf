/*
 * Enumerates two fixed states, COMPLETO and PARCIAL, with a lookup by exact constant name and a
 * helper that returns a copied array of the constants.
 */
package com.belnovio.cofac.cobro.ui;

public enum EstadoCobro {
	COMPLETO,
	PARCIAL;

	/**
	 * Returns a separate array, so a caller can modify it without affecting other callers.
	 */
	public static EstadoCobro[] copyValues() {
		return values().clone();
	}

	/**
	 * Case-sensitive. An unknown name throws IllegalArgumentException and null throws
	 * NullPointerException.
	 */
	public static EstadoCobro parse(String value) {
		return Enum.valueOf(EstadoCobro.class, value);
	}

}
