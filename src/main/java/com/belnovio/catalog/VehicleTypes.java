package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Defines vehicle-type entries, each a NamedDescription of a code, a Spanish description and
 * false. Two catalogs, listOne and listTwo, are filled with the fifteen entries coded B01 to B15
 * in code order. The static block does this once at class initialization, adding each entry to
 * listOne and then to listTwo, so both end with identical contents.
 */
public class VehicleTypes {
   public static final NamedDescription TruckUnit = new NamedDescription("PT01", "Camión unitario", false);
   /**
    * Codes here use letter prefixes, PT and B, followed by two digits. They differ in form from
    * the purely numeric codes of other catalogs.
    */
   public static final NamedDescription Supplier = new NamedDescription("B01", "Abastecedor", false);
   public static final NamedDescription Barge = new NamedDescription("B02", "Barcaza", false);
   public static final NamedDescription BulkCarrier = new NamedDescription("B03", "Granelero", false);
   public static final NamedDescription ContainerCarrier = new NamedDescription("B04", "Porta Contenedor", false);
   public static final NamedDescription Dredger = new NamedDescription("B05", "Draga", false);
   public static final NamedDescription FishingVessel = new NamedDescription("B06", "Pesquero", false);
   public static final NamedDescription GeneralCargo = new NamedDescription("B07", "Carga General", false);
   public static final NamedDescription Chemical = new NamedDescription("B08", "Quimiqueros", false);
   public static final NamedDescription Ferry = new NamedDescription("B09", "Transbordadores", false);
   public static final NamedDescription RoRo = new NamedDescription("B10", "Carga RoRo", false);
   public static final NamedDescription Research = new NamedDescription("B11", "Investigación", false);
   public static final NamedDescription Tanker = new NamedDescription("B12", "Tanquero", false);
   public static final NamedDescription GasCarrier = new NamedDescription("B13", "Gasero", false);
   public static final NamedDescription Tug = new NamedDescription("B14", "Remolcador", false);
   /**
    * ExtraordinarySpecialized, B15, is the highest B code and the last entry added.
    */
   public static final NamedDescription ExtraordinarySpecialized = new NamedDescription("B15", "Extraordinaria especialización", false);
   /**
    * Both catalog fields are final references, and the static block below supplies their entries.
    */
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();

   static {
      // Adding starts at Supplier, B01. Pairing each listOne add with a listTwo add keeps both
      // catalogs the same length throughout; after Barge, for example, each holds two entries.
      listOne.add(Supplier);
      listTwo.add(Supplier);
      listOne.add(Barge);
      listTwo.add(Barge);
      listOne.add(BulkCarrier);
      listTwo.add(BulkCarrier);
      listOne.add(ContainerCarrier);
      listTwo.add(ContainerCarrier);
      listOne.add(Dredger);
      listTwo.add(Dredger);
      listOne.add(FishingVessel);
      listTwo.add(FishingVessel);
      listOne.add(GeneralCargo);
      listTwo.add(GeneralCargo);
      listOne.add(Chemical);
      listTwo.add(Chemical);
      listOne.add(Ferry);
      listTwo.add(Ferry);
      listOne.add(RoRo);
      listTwo.add(RoRo);
      listOne.add(Research);
      listTwo.add(Research);
      listOne.add(Tanker);
      listTwo.add(Tanker);
      listOne.add(GasCarrier);
      listTwo.add(GasCarrier);
      listOne.add(Tug);
      listTwo.add(Tug);
      listOne.add(ExtraordinarySpecialized);
      listTwo.add(ExtraordinarySpecialized);
   }
}
