/*
 * Holds only constants for planesderetiro11, namely a version of 1.1 with its name, namespace URI
 * and schema location, and declares no behaviour.
 */
package com.belnovio.aux.retencionpago.planesderetiro;

public class PlanesDeRetiro11 {
    public static final String VERSION = "1.1";
    public static final String NAME = "planesderetiro11";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/planesderetiro11";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/esquemas/retencionpago/1/planesderetiro11/planesderetiro11.xsd";
}
