package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class DispositionTypeCatalog {

	/**
	 * Disposiciones
	"No aplica" "01" ""
	"Definitiva" "02" ""
	"Temporal" "03" ""
	"Definitiva con clave distinta a A1 o cuando no existe enajenación en términos del CFF" "04" ""
	 */

	public static final NamedDescription notApplicable = new NamedDescription("01", "No aplica", false);
	public static final NamedDescription definitive = new NamedDescription("02", "Definitiva", false);
	public static final NamedDescription temporary = new NamedDescription("03", "Temporal", false);
	public static final NamedDescription definitiveOther = new NamedDescription("04", "Definitiva con clave distinta a A1 o cuando no existe enajenación en términos del CFF", false);
	
	/**
	 * find("03"), find("Temporal") and find("03/Temporal") all return temporary.
	 */
	public static final DescriptionCatalog catalog = new DescriptionCatalog();
	
	static {
		catalog.add(notApplicable);
		catalog.add(definitive);
		catalog.add(temporary);
		catalog.add(definitiveOther);
	}
}
