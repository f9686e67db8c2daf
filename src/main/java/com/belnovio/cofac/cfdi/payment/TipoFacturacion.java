/*
 * Two billing types, looked up by exact constant name.
 */
package com.belnovio.cofac.cfdi.payment;

public enum TipoFacturacion {
    REGULAR, ORDEN_SERVICIO;
    
    public static TipoFacturacion[] getAll() {
	return TipoFacturacion.values().clone();
    }
    
    public static TipoFacturacion fromName(String name) {
	// Unknown names throw IllegalArgumentException, and null throws NullPointerException.
	return Enum.valueOf(TipoFacturacion.class, name);
    }
}
