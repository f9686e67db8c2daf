/*
 * Two order kinds; fromName needs an exact constant name, else throws IllegalArgumentException.
 */
package com.belnovio.cofac.ingreso.ui;

public enum OrdenTipo {
	REGULAR,
	ORDEN_SERVICIO;

	public static OrdenTipo[] allValues() {
		return OrdenTipo.values().clone();
	}
	
	public static OrdenTipo fromName(String name) {
		return Enum.valueOf(OrdenTipo.class, name);
	}
}
