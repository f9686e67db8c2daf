/*
 * Holds five fixed cargo-nature entries, codes 01 to 05, and fills two catalogs, listOne and
 * listTwo, with all five in the same order. Each entry pairs a code with a Spanish description and
 * false.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class CargoNatures {
   public static final NamedDescription RawMaterial = new NamedDescription("01", "Materia prima", false);
   public static final NamedDescription ProcessedMaterial = new NamedDescription("02", "Materia procesada", false);
   public static final NamedDescription FinishedMaterial = new NamedDescription("03", "Materia terminada(producto terminado)", false);
   public static final NamedDescription ManufacturingMaterial = new NamedDescription("04", "Materia para la industria manufacturera", false);
   public static final NamedDescription OtherMaterial = new NamedDescription("05", "Otra", false);
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();

   static {
      // Each entry is added to listOne and then to listTwo, so the two catalogs end up with
      // identical contents in code order. Declaring the catalog fields final fixes only the
      // references.
      listOne.add(RawMaterial);
      listTwo.add(RawMaterial);
      listOne.add(ProcessedMaterial);
      listTwo.add(ProcessedMaterial);
      listOne.add(FinishedMaterial);
      listTwo.add(FinishedMaterial);
      listOne.add(ManufacturingMaterial);
      listTwo.add(ManufacturingMaterial);
      listOne.add(OtherMaterial);
      listTwo.add(OtherMaterial);
   }
}
