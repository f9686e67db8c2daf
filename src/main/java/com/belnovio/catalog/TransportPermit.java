package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

import com.belnovio.aux.catalog.DescriptionCatalog;

/**
 * Catálogo de permisos para el transporte federal de mercancías de acuerdo con los modos de transporte.
 */
public class TransportPermit
{
  /**
   * "Autotransporte Federal de carga general."
   */
  public static final NamedDescription generalCargoPermit;
  
  /**
   * "Transporte privado de carga."
   */
  public static final NamedDescription privateCargoPermit;
  
  /**
   * "Autotransporte Federal de Carga Especializada de materiales y residuos peligrosos."
   */
  public static final NamedDescription hazmatCarriagePermit;
  
  /**
   * "Transporte de automóviles sin rodar en vehículo tipo góndola."
   */
  public static final NamedDescription carTransportPermit;
  
  /**
   * "Transporte de carga de gran peso y/o volumen de hasta 90 toneladas."
   */
  public static final NamedDescription heavyCargoPermit;
  
  /**
   * "Transporte de carga especializada de gran peso y/o volumen de más 90 toneladas."
   */
  public static final NamedDescription specializedHeavyPermit;
  
  /**
   * "Transporte Privado de materiales y residuos peligrosos."
   */
  public static final NamedDescription privateHazmatPermit;
  
  /**
   * "Autotransporte internacional de carga de largo recorrido."
   */
  public static final NamedDescription internationalCargoPermit;
  
  /**
   * "Autotransporte internacional de carga especializada de materiales y residuos peligrosos de largo
   *  recorrido."
   */
  public static final NamedDescription internationalHazmatPermit;
  
  /**
   * "Autotransporte Federal de Carga General cuyo ámbito de aplicación comprende la franja fronteriza con Estados
   *  Unidos."
   */
  public static final NamedDescription borderGeneralCargoPermit;
  
  /**
   * "Autotransporte Federal de Carga Especializada cuyo ámbito de aplicación comprende la franja fronteriza con
   *  Estados Unidos."
   */
  public static final NamedDescription borderSpecializedCargoPermit;
  
  /**
   * "Servicio auxiliar de arrastre en las vías generales de comunicación."
   */
  public static final NamedDescription towingServicePermit;
  
  /**
   * "Servicio auxiliar de servicios de arrastre, arrastre y salvamento, y depósito de vehículos en las vías
   *  generales de comunicación."
   */
  public static final NamedDescription vehicleRecoveryPermit;
  
  /**
   * "Servicio de paquetería y mensajería en las vías generales de comunicación."
   */
  public static final NamedDescription courierPermit;
  
  /**
   * "Transporte especial para el tránsito de grúas industriales con peso máximo de 90 toneladas."
   */
  public static final NamedDescription industrialCranePermit;
  
  /**
   * "Servicio federal para empresas arrendadoras servicio público federal."
   */
  public static final NamedDescription leasingPermit;
  
  /**
   * "Empresas trasladistas de vehículos nuevos."
   */
  public static final NamedDescription vehicleTransferPermit;
  
  /**
   * "Empresas fabricantes o distribuidoras de vehículos nuevos."
   */
  public static final NamedDescription vehicleManufacturerPermit;
  
  /**
   * "Autorización expresa para circular en los caminos y puentes de jurisdicción federal con configuraciones de
   *  tractocamión doblemente articulado."
   */
  public static final NamedDescription doubleArticulatedPermit;
  
  /**
   * "Autotransporte Federal de Carga Especializada de fondos y valores."
   */
  public static final NamedDescription valuablesPermit;
  
  /**
   * "Permiso temporal para navegación de cabotaje"
   */
  public static final NamedDescription cabotagePermit;
  
  /**
   * "Concesión y/o autorización para el servicio regular nacional y/o internacional para empresas mexicanas"
   */
  public static final NamedDescription regularAirServicePermit;
  
  /**
   * "Permiso para el servicio aéreo regular de empresas extranjeras"
   */
  public static final NamedDescription foreignAirServicePermit;
  
  /**
   * "Permiso para el servicio nacional e internacional no regular de fletamento"
   */
  public static final NamedDescription charterPermit;
  
  /**
   * "Permiso para el servicio nacional e internacional no regular de taxi aéreo"
   */
  public static final NamedDescription airTaxiPermit;
  
  /**
   * "Permiso no contemplado en el catálogo."
   */
  public static final NamedDescription unlistedPermit;
  
  /**
   * Instancia con todas las descripciones del catálogo.
   */
  public static final DescriptionCatalog registryA;
  
  /**
   * Instancia con las descripciones de los permisos del autotransporte.
   */
  public static final DescriptionCatalog registryB;
  
  /**
   * Instancia con las descripciones de los permisos del transporte marítimo.
   */
  public static final DescriptionCatalog registryC;
  
  /**
   * Instancia con las descripciones de los permisos del transporte aéreo.
   */
  public static final DescriptionCatalog registryD;
  
  /**
   * Constants are grouped by transport mode, and the code prefix follows the group: TPAF for road,
   * TPTM for maritime, TPTA for air, and TPXX00 for the catch-all entry. Each field is assigned
   * once, here, at class initialization.
   */
  static
  {
    // Autotransporte
    generalCargoPermit = new NamedDescription("TPAF01", "Autotransporte Federal de carga general.", false);
    // Road codes run TPAF01 to TPAF20 without gaps, in the same order they are registered below; a
    // new road permit continues that sequence.
    privateCargoPermit = new NamedDescription("TPAF02", "Transporte privado de carga.", false);
    hazmatCarriagePermit = new NamedDescription("TPAF03",
      "Autotransporte Federal de Carga Especializada de materiales y residuos peligrosos.", false);
    carTransportPermit = new NamedDescription("TPAF04",
      "Transporte de automóviles sin rodar en vehículo tipo góndola.", false);
    heavyCargoPermit = new NamedDescription("TPAF05",
      "Transporte de carga de gran peso y/o volumen de hasta 90 toneladas.", false);
    specializedHeavyPermit = new NamedDescription("TPAF06",
      "Transporte de carga especializada de gran peso y/o volumen de más 90 toneladas.", false);
    privateHazmatPermit = new NamedDescription("TPAF07",
      "Transporte Privado de materiales y residuos peligrosos.", false);
    internationalCargoPermit = new NamedDescription("TPAF08",
      "Autotransporte internacional de carga de largo recorrido.", false);
    internationalHazmatPermit = new NamedDescription("TPAF09",
      "Autotransporte internacional de carga especializada de materiales y residuos peligrosos de largo recorrido.",
      false);
    // Long descriptions are joined with + into one compile-time constant. The spaces at each join
    // are part of the stored text, so keep them when rewrapping these lines.
    borderGeneralCargoPermit = new NamedDescription("TPAF10", "Autotransporte Federal de Carga General cuyo ámbito" +
      " de aplicación comprende la franja fronteriza con Estados Unidos.", false);
    borderSpecializedCargoPermit = new NamedDescription("TPAF11", "Autotransporte Federal de Carga Especializada " +
      "cuyo ámbito de aplicación comprende la franja fronteriza con Estados Unidos.", false);
    towingServicePermit = new NamedDescription("TPAF12",
      "Servicio auxiliar de arrastre en las vías generales de comunicación.", false);
    vehicleRecoveryPermit = new NamedDescription("TPAF13", "Servicio auxiliar de servicios de arrastre, arrastre" +
      " y salvamento, y depósito de vehículos en las vías generales de comunicación.", false);
    courierPermit = new NamedDescription("TPAF14",
      "Servicio de paquetería y mensajería en las vías generales de comunicación.", false);
    industrialCranePermit = new NamedDescription("TPAF15",
      "Transporte especial para el tránsito de grúas industriales con peso máximo de 90 toneladas.", false);
    leasingPermit = new NamedDescription("TPAF16", "Servicio federal para empresas arrendadoras servicio público federal.", false);
    vehicleTransferPermit = new NamedDescription("TPAF17", "Empresas trasladistas de vehículos nuevos.", false);
    vehicleManufacturerPermit = new NamedDescription("TPAF18", "Empresas fabricantes o distribuidoras de vehículos nuevos.", false);
    doubleArticulatedPermit = new NamedDescription("TPAF19", "Autorización expresa para circular en los caminos y puentes " +
      "de jurisdicción federal con configuraciones de tractocamión doblemente articulado.", false);
    valuablesPermit = new NamedDescription("TPAF20", "Autotransporte Federal de Carga Especializada de fondos y valores.", false);
    
    // Transporte Marítimo
    cabotagePermit = new NamedDescription("TPTM01", "Permiso temporal para navegación de cabotaje", false);
    
    // Transporte Aéreo
    regularAirServicePermit = new NamedDescription("TPTA01", "Concesión y/o autorización para el servicio regular nacional" +
      " y/o internacional para empresas mexicanas", false);
    // Air codes run TPTA01 to TPTA04. cabotagePermit is the only maritime permit so far.
    foreignAirServicePermit = new NamedDescription("TPTA02", "Permiso para el servicio aéreo regular de empresas extranjeras", false);
    charterPermit = new NamedDescription("TPTA03", "Permiso para el servicio nacional e internacional no regular de fletamento", false);
    airTaxiPermit = new NamedDescription("TPTA04", "Permiso para el servicio nacional e internacional no regular de taxi aéreo", false);
    
    // Otros
    unlistedPermit = new NamedDescription("TPXX00", "Permiso no contemplado en el catálogo.", false);
    
    // Registros
    registryA = new DescriptionCatalog();
    // registryA takes every constant: 20 road, 1 maritime, 4 air and unlistedPermit, 26 in all.
    // All fields must be assigned before these adds, or null would be registered. A new permit
    // must go into registryA and into the registry for its mode, or it shows up in one lookup and
    // not the other.
    registryA.add(generalCargoPermit);
    registryA.add(privateCargoPermit);
    registryA.add(hazmatCarriagePermit);
    registryA.add(carTransportPermit);
    registryA.add(heavyCargoPermit);
    registryA.add(specializedHeavyPermit);
    registryA.add(privateHazmatPermit);
    registryA.add(internationalCargoPermit);
    registryA.add(internationalHazmatPermit);
    registryA.add(borderGeneralCargoPermit);
    registryA.add(borderSpecializedCargoPermit);
    registryA.add(towingServicePermit);
    registryA.add(vehicleRecoveryPermit);
    registryA.add(courierPermit);
    registryA.add(industrialCranePermit);
    registryA.add(leasingPermit);
    registryA.add(vehicleTransferPermit);
    registryA.add(vehicleManufacturerPermit);
    registryA.add(doubleArticulatedPermit);
    registryA.add(valuablesPermit);
    registryA.add(cabotagePermit);
    registryA.add(regularAirServicePermit);
    registryA.add(foreignAirServicePermit);
    registryA.add(charterPermit);
    registryA.add(airTaxiPermit);
    registryA.add(unlistedPermit);
    
    // Road view: the 20 TPAF permits plus unlistedPermit, 21 entries. Unlike the other catalogs,
    // registryB here is a subset and not a copy of registryA.
    registryB = new DescriptionCatalog();
    registryB.add(generalCargoPermit);
    registryB.add(privateCargoPermit);
    registryB.add(hazmatCarriagePermit);
    registryB.add(carTransportPermit);
    registryB.add(heavyCargoPermit);
    registryB.add(specializedHeavyPermit);
    registryB.add(privateHazmatPermit);
    registryB.add(internationalCargoPermit);
    registryB.add(internationalHazmatPermit);
    registryB.add(borderGeneralCargoPermit);
    registryB.add(borderSpecializedCargoPermit);
    registryB.add(towingServicePermit);
    registryB.add(vehicleRecoveryPermit);
    registryB.add(courierPermit);
    registryB.add(industrialCranePermit);
    registryB.add(leasingPermit);
    registryB.add(vehicleTransferPermit);
    registryB.add(vehicleManufacturerPermit);
    registryB.add(doubleArticulatedPermit);
    registryB.add(valuablesPermit);
    // unlistedPermit ends every registry and is the same instance in all four, so a reference
    // comparison matches it in any of them.
    registryB.add(unlistedPermit);
    
    // Maritime view with two entries: cabotagePermit and unlistedPermit.
    registryC = new DescriptionCatalog();
    registryC.add(cabotagePermit);
    registryC.add(unlistedPermit);
    
    // Air view with five entries: the four TPTA permits and unlistedPermit.
    registryD = new DescriptionCatalog();
    registryD.add(regularAirServicePermit);
    registryD.add(foreignAirServicePermit);
    registryD.add(charterPermit);
    registryD.add(airTaxiPermit);
    registryD.add(unlistedPermit);
  }
}
