/*
 * Holds only constants for the pagosaextranjeros complement. ComplementoRetenciones.parse stores a
 * new instance whenever that element is found.
 */
package com.belnovio.complemento.pagosextranjeros;

/**
 * Complemento que reprecenta un elemento pagosaextranjeros de XML <br>
 */
public class PagosExtranjeros
{
	public final static String VERSION = "1.0";
	public final static String NOMBRE = "pagosaextranjeros";
	public final static String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/pagosaextranjeros";
	public final static String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/retencionpago/1/pagosaextranjeros/pagosaextranjeros.xsd";
}
