package com.belnovio.complemento.intereseshipotecarios;

/**
 * Complemento que reprecenta un elemento intereses hipotecarios de XML <br>
 */
public class InteresesHipotecarios {
	/**
	 * Holds only the element name, version, namespace and schema identifiers; the element's
	 * content is not modeled here.
	 */
	public final static String VERSION = "1.0";
	public final static String NOMBRE = "intereseshipotecarios";
	public final static String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/intereseshipotecarios";
	public final static String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/retencionpago/1/intereseshipotecarios/intereseshipotecarios.xsd";
}
