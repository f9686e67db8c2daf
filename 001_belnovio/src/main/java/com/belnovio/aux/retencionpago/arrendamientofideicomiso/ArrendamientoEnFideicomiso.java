package com.belnovio.aux.retencionpago.arrendamientofideicomiso;

/**
 * Constants only: version, name, namespace and schema location for this complement; it has no
 * fields or XML handling.
 */
public class ArrendamientoEnFideicomiso {
    public static final String VERSION = "1.0";
    public static final String NAME = "arrendamientoenfideicomiso";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/arrendamientoenfideicomiso";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/esquemas/retencionpago/1/arrendamientoenfideicomiso/arrendamientoenfideicomiso.xsd";
}
