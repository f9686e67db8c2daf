/*
 * Holds only constants for operacionesconderivados (version, name, namespace URI and schema
 * location) and declares no fields, methods or serialization logic.
 */
package com.belnovio.aux.retencionpago.operacionesderivados;

public class OperacionesDerivados {
    public static final String VERSION = "1.0";
    public static final String NAME = "operacionesconderivados";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/operacionesconderivados";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/esquemas/retencionpago/1/operacionesconderivados/operacionesconderivados.xsd";
}
