/*
 * Lists five container-length entries, codes TC01 to TC05, whose Spanish descriptions give lengths
 * in metres. Every one of them goes into both listOne and listTwo during class initialization.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class ContainerLengths {
   /**
    * ConveyanceTypes also uses the TC prefix, with different meanings, so a code such as TC01
    * identifies an entry only together with its class.
    */
   public static final NamedDescription Length6m = new NamedDescription("TC01", "Contenedor de 6.1 Mts de longitud", false);
   public static final NamedDescription Length12m = new NamedDescription("TC02", "Contenedor de 12.2 Mts de longitud", false);
   public static final NamedDescription Length13m = new NamedDescription("TC03", "Contenedor de 13.7 Mts de longitud", false);
   public static final NamedDescription Length14m = new NamedDescription("TC04", "Contenedor de 14.6 Mts de longitud", false);
   public static final NamedDescription Length16m = new NamedDescription("TC05", "Contenedor de 16.1 Mts de longitud", false);
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();

   static {
      listOne.add(Length6m);
      listTwo.add(Length6m);
      listOne.add(Length12m);
      listTwo.add(Length12m);
      listOne.add(Length13m);
      listTwo.add(Length13m);
      listOne.add(Length14m);
      listTwo.add(Length14m);
      listOne.add(Length16m);
      listTwo.add(Length16m);
   }
}
