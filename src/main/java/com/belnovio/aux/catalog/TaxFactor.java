/*
 * Defines the three factor types of a tax as constants whose key and description are the same
 * word, and registers them in one catalog filled by the static block at class load.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Tipos de factor de un impuesto (c_TipoFactor).
 */
public class TaxFactor {

	public static final NamedDescription RATE = new NamedDescription("Tasa", "Tasa", false);
	public static final NamedDescription FEE = new NamedDescription("Cuota", "Cuota", false);
	public static final NamedDescription EXEMPT = new NamedDescription("Exento", "Exento", false);

	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	static {
		catalog.add(RATE);
		catalog.add(FEE);
		catalog.add(EXEMPT);
	}

}
