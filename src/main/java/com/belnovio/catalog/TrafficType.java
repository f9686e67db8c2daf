package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

import com.belnovio.aux.catalog.DescriptionCatalog;

/**
 *
 * Catálogo de tipos de tráfico.
 *
 */
public class TrafficType
{
  /**
   * "Tráfico local"
   */
  public static final NamedDescription localTraffic;
  
  /**
   * "Tráfico interlineal remitido"
   */
  public static final NamedDescription interlineRemitted;
  
  /**
   * "Tráfico interlineal recibido"
   */
  public static final NamedDescription interlineReceived;
  
  /**
   * "Tráfico interlineal en tránsito"
   */
  public static final NamedDescription interlineTransit;
  
  /**
   * Instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryA;
  
  /**
   * Segunda instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryB;
  
  /**
   * Runs once at class initialization; it is the only assignment of these final fields.
   */
  static
  {
    // Codes TT01 to TT04 are consecutive and unique; a new traffic type continues the sequence.
    localTraffic = new NamedDescription("TT01", "Tráfico local", false);
    interlineRemitted = new NamedDescription("TT02", "Tráfico interlineal remitido", false);
    interlineReceived = new NamedDescription("TT03", "Tráfico interlineal recibido", false);
    interlineTransit = new NamedDescription("TT04", "Tráfico interlineal en tránsito", false);
    
    // All four constants exist before these adds. registryB repeats the same instances in the same
    // order, so both registries must be kept in step.
    registryA = new DescriptionCatalog();
    registryA.add(localTraffic);
    registryA.add(interlineRemitted);
    registryA.add(interlineReceived);
    registryA.add(interlineTransit);
    
    registryB = new DescriptionCatalog();
    registryB.add(localTraffic);
    registryB.add(interlineRemitted);
    registryB.add(interlineReceived);
    registryB.add(interlineTransit);
  }
}
