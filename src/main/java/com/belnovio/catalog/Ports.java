/*
 * Defines six port entries, codes 01 to 06, each with the port name as its description and false.
 * All six are added to two catalogs, mainList and backupList, during class initialization.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class Ports {
   public static final NamedDescription CoatzacoalcosI = new NamedDescription("01", "Coatzacoalcos I", false);
   public static final NamedDescription CoatzacoalcosII = new NamedDescription("02", "Coatzacoalcos II", false);
   public static final NamedDescription Texistepec = new NamedDescription("03", "Texistepec", false);
   public static final NamedDescription SanJuanEvangelista = new NamedDescription("04", "San Juan Evangelista", false);
   public static final NamedDescription SalinaCruz = new NamedDescription("05", "Salina Cruz", false);
   public static final NamedDescription SanBlasAtempa = new NamedDescription("06", "San Blas Atempa", false);
   /**
    * mainList and backupList receive the same six entries in the same order, and nothing in this
    * class makes them differ.
    */
   public static final DescriptionCatalog mainList = new DescriptionCatalog();
   public static final DescriptionCatalog backupList = new DescriptionCatalog();

   static {
      // Each entry is added to mainList and then to backupList, which keeps code order from 01 to
      // 06 in both.
      mainList.add(CoatzacoalcosI);
      backupList.add(CoatzacoalcosI);
      mainList.add(CoatzacoalcosII);
      backupList.add(CoatzacoalcosII);
      mainList.add(Texistepec);
      backupList.add(Texistepec);
      mainList.add(SanJuanEvangelista);
      backupList.add(SanJuanEvangelista);
      mainList.add(SalinaCruz);
      backupList.add(SalinaCruz);
      mainList.add(SanBlasAtempa);
      backupList.add(SanBlasAtempa);
   }
}
