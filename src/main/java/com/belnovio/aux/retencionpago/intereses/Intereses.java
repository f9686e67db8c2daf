/*
 * Holds only constants for the intereses element (version, name, namespace URI and schema
 * location) and has no fields or behaviour.
 */
package com.belnovio.aux.retencionpago.intereses;

public class Intereses {
    public static final String VERSION = "1.0";
    public static final String NAME = "intereses";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/intereses";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/esquemas/retencionpago/1/intereses/intereses.xsd";
}
