package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

import com.belnovio.aux.catalog.DescriptionCatalog;

import java.util.Arrays;
import java.util.List;

/**
 * Catálogo de regímenes aduaneros de importación o exportación.
 *
 */
public class CustomsRegime
{
  /**
   * "Definitivo de importación."
   */
  public static final NamedDescription importDefinitive;
  
  /**
   * "Definitivo de exportación."
   */
  public static final NamedDescription exportDefinitive;
  
  /**
   * "Temporales de importación para retomar al extranjero en el mismo estado."
   */
  public static final NamedDescription temporaryImportReturn;
  
  /**
   * "Temporales de importación para elaboración, transformación o reparación para empresas con programa IMMEX."
   */
  public static final NamedDescription temporaryImportProcessing;
  
  /**
   * "Temporales de exportación para retornar al país en el mismo estado."
   */
  public static final NamedDescription temporaryExportReturn;
  
  /**
   * "Temporales de exportación para elaboración, transformación o reparación."
   */
  public static final NamedDescription temporaryExportProcessing;
  
  /**
   * "Depósito Fiscal."
   */
  public static final NamedDescription bondedWarehouse;
  
  /**
   * "Elaboración, transformación o reparación en recinto fiscalizado."
   */
  public static final NamedDescription fiscalizedZoneProcessing;
  
  /**
   * "Recinto fiscalizado estratégico."
   */
  public static final NamedDescription strategicFiscalizedZone;
  
  /**
   * "Tránsitos."
   */
  public static final NamedDescription transit;
  
  /**
   * Instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryA;
  
  /**
   * Segunda instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryB;
  
  // ~ Methods ========================================================================================================
  /**
   * Lista de regimenes utilizados en la importación.
   *
   * @return Catálogo con instancias de la clase {@link NamedDescription}.
   */
  public static List<NamedDescription> importRegimes()
  {
    // Returns a new fixed-size list on each call. set works on it, but add or remove throws
    // UnsupportedOperationException, and nothing done to it reaches the fields or the registries.
    // Seven entries: the definitive and two temporary import regimes, plus four regimes shared
    // with export.
    return Arrays.asList(importDefinitive, temporaryImportReturn, temporaryImportProcessing, bondedWarehouse,
      fiscalizedZoneProcessing, strategicFiscalizedZone, transit);
  }
  
  /**
   * Lista de regimenes utilizados en la exportación.
   *
   * @return Catálogo con instancias de la clase {@link NamedDescription}.
   */
  public static List<NamedDescription> exportRegimes()
  {
    // Mirrors importRegimes with seven entries. bondedWarehouse, fiscalizedZoneProcessing,
    // strategicFiscalizedZone and transit are the same instances in both lists, so one regime can
    // count as import and export at once. A new shared regime belongs in both methods.
    return Arrays.asList(exportDefinitive, temporaryExportReturn, temporaryExportProcessing, bondedWarehouse,
      fiscalizedZoneProcessing, strategicFiscalizedZone, transit);
  }
  
  /**
   * Class initialization finishes this block before either list method can run, so those methods
   * never see a null field.
   */
  static
  {
    // Codes are three uppercase letters, unique across the ten regimes.
    importDefinitive = new NamedDescription("IMD", "Definitivo de importación.", false);
    exportDefinitive = new NamedDescription("EXD", "Definitivo de exportación.", false);
    temporaryImportReturn = new NamedDescription("ITR",
      "Temporales de importación para retomar al extranjero en el mismo estado.", false);
    temporaryImportProcessing = new NamedDescription("ITE",
      "Temporales de importación para elaboración, transformación o reparación para empresas con programa IMMEX.",
      false);
    temporaryExportReturn = new NamedDescription("ETR",
      "Temporales de exportación para retornar al país en el mismo estado.", false);
    temporaryExportProcessing = new NamedDescription("ETE",
      "Temporales de exportación para elaboración, transformación o reparación.", false);
    bondedWarehouse = new NamedDescription("DFI", "Depósito Fiscal.", false);
    fiscalizedZoneProcessing = new NamedDescription("RFE",
      "Elaboración, transformación o reparación en recinto fiscalizado.", false);
    strategicFiscalizedZone = new NamedDescription("RFS", "Recinto fiscalizado estratégico.", false);
    transit = new NamedDescription("TRA", "Tránsitos.", false);
    
    // Holds all ten regimes with import and export mixed; use the list methods when only one
    // direction is wanted. registryB gets the same ten instances in the same order.
    registryA = new DescriptionCatalog();
    registryA.add(importDefinitive);
    registryA.add(exportDefinitive);
    registryA.add(temporaryImportReturn);
    registryA.add(temporaryImportProcessing);
    registryA.add(temporaryExportReturn);
    registryA.add(temporaryExportProcessing);
    registryA.add(bondedWarehouse);
    registryA.add(fiscalizedZoneProcessing);
    registryA.add(strategicFiscalizedZone);
    registryA.add(transit);
    
    registryB = new DescriptionCatalog();
    registryB.add(importDefinitive);
    registryB.add(exportDefinitive);
    registryB.add(temporaryImportReturn);
    registryB.add(temporaryImportProcessing);
    registryB.add(temporaryExportReturn);
    registryB.add(temporaryExportProcessing);
    registryB.add(bondedWarehouse);
    registryB.add(fiscalizedZoneProcessing);
    registryB.add(strategicFiscalizedZone);
    registryB.add(transit);
  }
}
