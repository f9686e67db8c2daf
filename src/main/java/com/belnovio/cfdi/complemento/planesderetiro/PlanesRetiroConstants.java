/*
 * Names the planesderetiro complement: its version, element name, namespace and schema location,
 * all derived from the namespace string.
 */
package com.belnovio.cfdi.complemento.planesderetiro;

public class PlanesRetiroConstants {
  public static final String VERSION = "1.0";
  public static final String NAME = "planesderetiro";
  public static final String NAMESPACE =
      "http://www.sat.gob.mx/esquemas/retencionpago/1/planesderetiro";
  /**
   * Appends "/planesderetiro.xsd" to the namespace, so the location ends in
   * planesderetiro/planesderetiro.xsd.
   */
  public static final String SCHEMA_LOCATION =
      NAMESPACE + '/' + NAME + ".xsd";
}
