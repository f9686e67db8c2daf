/*
 * Defines four transport-mode entries, codes 01 to 04 for road, maritime, air and rail. All four
 * are added to both listOne and listTwo when the class initializes.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class TransportModes {
   public static final NamedDescription RoadTransport = new NamedDescription("01", "Autotransporte", false);
   public static final NamedDescription MaritimeTransport = new NamedDescription("02", "Transporte Marítimo", false);
   public static final NamedDescription AirTransport = new NamedDescription("03", "Transporte Aéreo", false);
   public static final NamedDescription RailTransport = new NamedDescription("04", "Transporte Ferroviario", false);
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();

   static {
      // The interleaved adds keep the two catalogs identical and in code order, 01 to 04.
      listOne.add(RoadTransport);
      listTwo.add(RoadTransport);
      listOne.add(MaritimeTransport);
      listTwo.add(MaritimeTransport);
      listOne.add(AirTransport);
      listTwo.add(AirTransport);
      listOne.add(RailTransport);
      listTwo.add(RailTransport);
   }
}
