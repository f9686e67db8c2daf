package com.belnovio.complemento.fideicomisonoempresarial;

/**
 * Complemento que reprecenta un elemento fideicomiso no empresarial de XML <br>
 */
public class FideicomisoNoEmpresarial {
	/**
	 * Holds only the element name, version, namespace and schema identifiers; the element's
	 * content is not modeled here.
	 */
	public final static String VERSION = "1.0";
	public final static String NOMBRE = "fideicomisonoempresarial";
	public final static String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/fideicomisonoempresarial";
	public final static String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/retencionpago/1/fideicomisonoempresarial/fideicomisonoempresarial.xsd";
}
