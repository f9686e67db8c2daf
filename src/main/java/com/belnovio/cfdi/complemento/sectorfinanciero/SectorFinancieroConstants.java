/*
 * Names the sectorfinanciero complement: its version, element name, namespace and schema location,
 * all derived from the namespace string.
 */
package com.belnovio.cfdi.complemento.sectorfinanciero;

public class SectorFinancieroConstants {
  public static final String VERSION = "1.0";
  public static final String NAME = "sectorfinanciero";
  public static final String NAMESPACE =
      "http://www.sat.gob.mx/esquemas/retencionpago/1/sectorfinanciero";
  /**
   * Appends "/sectorfinanciero.xsd" to the namespace, so the location ends in
   * sectorfinanciero/sectorfinanciero.xsd.
   */
  public static final String SCHEMA_LOCATION =
      NAMESPACE + '/' + NAME + ".xsd";
}
