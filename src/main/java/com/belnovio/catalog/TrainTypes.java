/*
 * Defines four train-type entries, codes TS01 to TS04, and splits them over three catalogs.
 * listOne gets all four, listTwo gets the non-intermodal TS01 and TS03, and listThree gets the
 * intermodal TS02 and TS04.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class TrainTypes {
   public static final NamedDescription RailCars = new NamedDescription("TS01", "Carros Ferroviarios", false);
   public static final NamedDescription IntermodalRailCars = new NamedDescription("TS02", "Carros Ferroviarios intermodal", false);
   public static final NamedDescription UnitRailCarTrain = new NamedDescription("TS03", "Tren unitario de carros ferroviarios", false);
   public static final NamedDescription IntermodalUnitTrain = new NamedDescription("TS04", "Tren unitario Intermodal", false);
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();
   public static final DescriptionCatalog listThree = new DescriptionCatalog();

   static {
      // Each entry goes to listOne and then to exactly one of listTwo or listThree. Those two are
      // therefore disjoint and together equal listOne.
      listOne.add(RailCars);
      listTwo.add(RailCars);
      listOne.add(IntermodalRailCars);
      listThree.add(IntermodalRailCars);
      listOne.add(UnitRailCarTrain);
      listTwo.add(UnitRailCarTrain);
      listOne.add(IntermodalUnitTrain);
      listThree.add(IntermodalUnitTrain);
   }
}
