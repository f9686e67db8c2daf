/*
 * Defines five movement types as single-letter codes paired with lowercase names, and registers
 * every one of them in one shared catalog when the class loads.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class MovementTypes {

	public static final NamedDescription ingreso = new NamedDescription("I", "ingreso");
	public static final NamedDescription egreso = new NamedDescription("E", "egreso");
	public static final NamedDescription traslado = new NamedDescription("T", "traslado");
	
	public static final NamedDescription nomina = new NamedDescription("N", "nomina");
	public static final NamedDescription pago = new NamedDescription("P", "pago");
	
	/**
	 * This field is filled by the static block below. That block runs after the constants above
	 * are set, so no entry it adds is null.
	 */
	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	static {
		catalog.add(ingreso);
		catalog.add(egreso);
		catalog.add(traslado);
		
		catalog.add(nomina);
		catalog.add(pago);
	}
	
}
