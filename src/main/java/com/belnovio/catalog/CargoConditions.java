/*
 * Defines four fixed cargo-condition entries and registers all of them in two catalogs, listOne
 * and listTwo. Each entry is a NamedDescription built from a two-digit code, a Spanish description
 * and false.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class CargoConditions {
   public static final NamedDescription Frozen = new NamedDescription("01", "Congelados", false);
   public static final NamedDescription Refrigerated = new NamedDescription("02", "Refrigerados", false);
   public static final NamedDescription TemperatureControlled = new NamedDescription("03", "Temperatura controlada", false);
   public static final NamedDescription AmbientTemperature = new NamedDescription("04", "Temperatura ambiente", false);
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();

   static {
      // Runs once when the class initializes, after the fields above exist. Both catalogs get the
      // same entries in code order, 01 to 04.
      listOne.add(Frozen);
      listTwo.add(Frozen);
      listOne.add(Refrigerated);
      listTwo.add(Refrigerated);
      listOne.add(TemperatureControlled);
      listTwo.add(TemperatureControlled);
      listOne.add(AmbientTemperature);
      listTwo.add(AmbientTemperature);
   }
}
