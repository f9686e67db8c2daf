/*
 * Builds a fixed catalog of six cargo types as NamedDescription constants, each with a
 * three-letter code and a Spanish label. It also fills two DescriptionCatalog instances with the
 * same six entries in the same order. Everything is set once in the static initializer, so the
 * constants and both registries are ready when the class is first used.
 */
package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

import com.belnovio.aux.catalog.DescriptionCatalog;

/**
 *
 * Catálogo de tipos de carga.
 *
 */
public class CargoType
{
  /**
   * "Carga General Suelta"
   */
  public static final NamedDescription looseGeneralCargo;
  
  /**
   * "Carga General Contenerizada"
   */
  public static final NamedDescription containerizedCargo;
  
  /**
   * "Gran Mineral"
   */
  public static final NamedDescription mineralBulk;
  
  /**
   * "Granel Agrícola"
   */
  public static final NamedDescription agriculturalBulk;
  
  /**
   * "Otros Fluidos"
   */
  public static final NamedDescription otherFluids;
  
  /**
   * "Petróleo y Derivados"
   */
  public static final NamedDescription petroleumProducts;
  
  /**
   * Instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryA;
  
  /**
   * Segunda instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryB;
  
  /**
   * Runs once at class initialization. The constants are assigned before either registry is
   * filled, because adding them earlier would pass null.
   */
  static
  {
    looseGeneralCargo = new NamedDescription("CGS", "Carga General Suelta", false);
    containerizedCargo = new NamedDescription("CGC", "Carga General Contenerizada", false);
    mineralBulk = new NamedDescription("GMN", "Gran Mineral", false);
    agriculturalBulk = new NamedDescription("GAG", "Granel Agrícola", false);
    otherFluids = new NamedDescription("OFL", "Otros Fluidos", false);
    petroleumProducts = new NamedDescription("PYD", "Petróleo y Derivados", false);
    
    // registryA receives the six constants in declaration order as references to the shared
    // objects.
    registryA = new DescriptionCatalog();
    registryA.add(looseGeneralCargo);
    registryA.add(containerizedCargo);
    registryA.add(mineralBulk);
    registryA.add(agriculturalBulk);
    registryA.add(otherFluids);
    registryA.add(petroleumProducts);
    
    // registryB repeats the same sequence, so a new cargo type must be added to both lists.
    registryB = new DescriptionCatalog();
    registryB.add(looseGeneralCargo);
    registryB.add(containerizedCargo);
    registryB.add(mineralBulk);
    registryB.add(agriculturalBulk);
    registryB.add(otherFluids);
    registryB.add(petroleumProducts);
  }
}
