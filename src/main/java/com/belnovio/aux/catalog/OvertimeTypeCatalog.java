/*
 * Three overtime kinds with two-digit codes and Spanish labels, held as constants and added to a
 * static catalog in code order when the class loads.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class OvertimeTypeCatalog {

	public static final NamedDescription doubles = new NamedDescription("01", "Dobles", false);
	public static final NamedDescription triples = new NamedDescription("02", "Triples", false);
	public static final NamedDescription simples = new NamedDescription("03", "Simples", false);
	
	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	static {
		catalog.add(doubles);
		catalog.add(triples);
		catalog.add(simples);
	}
	
}
