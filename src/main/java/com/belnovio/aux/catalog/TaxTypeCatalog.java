/*
 * Declares the three tax entries, codes 001 to 003, with the two-argument constructor and
 * registers them in one lookup catalog when the class is initialized.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Implementa el catálogo de impuestos
 */
public class TaxTypeCatalog {

	/**
	001 	ISR
	002 	IVA
	003 	IEPS
	 */
	
	public static final NamedDescription isr = new NamedDescription("001","ISR");
	public static final NamedDescription iva = new NamedDescription("002","IVA");
	public static final NamedDescription ieps = new NamedDescription("003","IEPS");
	
	public static final DescriptionCatalog catalog = new DescriptionCatalog();	
	
	static {
		catalog.add(isr);
		catalog.add(iva);
		catalog.add(ieps);
	}
}
