/*
 * Holds only constants for the premios element (version, name, namespace URI and schema location)
 * and has no fields or behaviour.
 */
package com.belnovio.aux.retencionpago.premios;

public class Premios {
    public static final String VERSION = "1.0";
    public static final String NAME = "premios";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/premios";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/retencionpago/1/premios/premios.xsd";
}
