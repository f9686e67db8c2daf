package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

import com.belnovio.aux.catalog.DescriptionCatalog;

/**
 * Catálogo de clases de sustancias o materiales peligrosos.
 *
 */
public class SubstanceClass
{
  /**
   * "Medicamento"
   */
  public static final NamedDescription medicine;
  
  /**
   * "Precursores y químicos de uso dual"
   */
  public static final NamedDescription dualUsePrecursors;
  
  /**
   * "Psicotrópicos y estupefacientes"
   */
  public static final NamedDescription psychotropics;
  
  /**
   * "Sustancias tóxicas"
   */
  public static final NamedDescription toxicSubstances;
  
  /**
   * "Plaguicidas y fertilizantes"
   */
  public static final NamedDescription pesticides;
  
  /**
   * Instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryA;
  
  /**
   * Segunda instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryB;
  
  /**
   * Runs once when the class is first initialized; it is the only place these final fields are
   * assigned.
   */
  static
  {
    // Codes are strings, so the leading zero in "01" is kept; new entries keep the two-digit form.
    medicine = new NamedDescription("01", "Medicamento", false);
    dualUsePrecursors = new NamedDescription("02", "Precursores y químicos de uso dual", false);
    psychotropics = new NamedDescription("03", "Psicotrópicos y estupefacientes", false);
    toxicSubstances = new NamedDescription("04", "Sustancias tóxicas", false);
    pesticides = new NamedDescription("05", "Plaguicidas y fertilizantes", false);
    
    // All five constants must exist before these adds, or null would be registered. registryB
    // receives the same instances in the same order, so a new entry goes into both.
    registryA = new DescriptionCatalog();
    registryA.add(medicine);
    registryA.add(dualUsePrecursors);
    registryA.add(psychotropics);
    registryA.add(toxicSubstances);
    registryA.add(pesticides);
    
    registryB = new DescriptionCatalog();
    registryB.add(medicine);
    registryB.add(dualUsePrecursors);
    registryB.add(psychotropics);
    registryB.add(toxicSubstances);
    registryB.add(pesticides);
  }
}
