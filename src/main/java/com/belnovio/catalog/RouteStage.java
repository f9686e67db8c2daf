package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

import com.belnovio.aux.catalog.DescriptionCatalog;

/**
 * Catálogo de etapas de la ruta: origen, intermedia y destino final.
 *
 */
public class RouteStage
{
  /**
   * "Origen Nacional"
   */
  public static final NamedDescription originNational;
  
  /**
   * "Intermedia"
   */
  public static final NamedDescription intermediate;
  
  /**
   * "Destino Final Nacional"
   */
  public static final NamedDescription finalDestinationNational;
  
  /**
   * Instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryA;
  
  /**
   * Segunda instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryB;
  
  /**
   * Assigns each final field once, at class initialization.
   */
  static
  {
    // Codes "01" to "03" are strings that also appear in SubstanceClass, so a code alone does not
    // tell which catalog it came from.
    originNational = new NamedDescription("01", "Origen Nacional", false);
    intermediate = new NamedDescription("02", "Intermedia", false);
    finalDestinationNational = new NamedDescription("03", "Destino Final Nacional", false);
    
    // Built after the three constants exist. registryB gets the same instances in the same order,
    // so both must change together.
    registryA = new DescriptionCatalog();
    registryA.add(originNational);
    registryA.add(intermediate);
    registryA.add(finalDestinationNational);
    
    registryB = new DescriptionCatalog();
    registryB.add(originNational);
    registryB.add(intermediate);
    registryB.add(finalDestinationNational);
  }
}
