/*
 * Defines twenty pharmaceutical-form entries, codes 01 to 20, each pairing a code with a Spanish
 * form name and false. The static block adds every entry to listOne and then to listTwo in code
 * order. The two catalogs therefore hold the same twenty entries in the same order. The class has
 * no methods, so callers use the constants or catalogs directly.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class PharmaceuticalForms {
   /**
    * Codes are zero-padded two-digit strings running from 01, Tablet, to 20, Suppository, with no
    * gaps.
    */
   public static final NamedDescription Tablet = new NamedDescription("01", "Tableta", false);
   public static final NamedDescription Capsule = new NamedDescription("02", "Capsulas", false);
   public static final NamedDescription Pressed = new NamedDescription("03", "Comprimidos", false);
   public static final NamedDescription Dragee = new NamedDescription("04", "Grageas", false);
   /**
    * Several descriptions contain accented letters (ó, ü, Ó), so comparing or storing them needs
    * Unicode-aware handling rather than plain ASCII.
    */
   public static final NamedDescription Suspension = new NamedDescription("05", "Suspensión", false);
   public static final NamedDescription Solution = new NamedDescription("06", "Solución", false);
   public static final NamedDescription Emulsion = new NamedDescription("07", "Emulsión", false);
   public static final NamedDescription Syrup = new NamedDescription("08", "Jarabe", false);
   public static final NamedDescription Injectable = new NamedDescription("09", "Inyectable", false);
   public static final NamedDescription Cream = new NamedDescription("10", "Crema", false);
   public static final NamedDescription Ointment = new NamedDescription("11", "Ungüento", false);
   public static final NamedDescription Aerosol = new NamedDescription("12", "Aerosol", false);
   public static final NamedDescription MedicalGas = new NamedDescription("13", "Gas medicinal", false);
   public static final NamedDescription Gel = new NamedDescription("14", "Gel", false);
   public static final NamedDescription Implant = new NamedDescription("15", "Implante", false);
   public static final NamedDescription Ovule = new NamedDescription("16", "Óvulo", false);
   public static final NamedDescription Patch = new NamedDescription("17", "Parche", false);
   public static final NamedDescription Paste = new NamedDescription("18", "Pasta", false);
   public static final NamedDescription Powder = new NamedDescription("19", "Polvo", false);
   public static final NamedDescription Suppository = new NamedDescription("20", "Supositorio", false);
   /**
    * Both catalog references are final, and the static block that follows supplies the entries.
    */
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();

   static {
      // Executes once at class initialization, after the constants above exist. The interleaved
      // adds keep listOne and listTwo identical at every step; after the fourth pair, for example,
      // each holds codes 01 to 04.
      listOne.add(Tablet);
      listTwo.add(Tablet);
      listOne.add(Capsule);
      listTwo.add(Capsule);
      listOne.add(Pressed);
      listTwo.add(Pressed);
      listOne.add(Dragee);
      listTwo.add(Dragee);
      listOne.add(Suspension);
      listTwo.add(Suspension);
      listOne.add(Solution);
      listTwo.add(Solution);
      listOne.add(Emulsion);
      listTwo.add(Emulsion);
      listOne.add(Syrup);
      listTwo.add(Syrup);
      listOne.add(Injectable);
      listTwo.add(Injectable);
      listOne.add(Cream);
      listTwo.add(Cream);
      listOne.add(Ointment);
      listTwo.add(Ointment);
      listOne.add(Aerosol);
      listTwo.add(Aerosol);
      listOne.add(MedicalGas);
      listTwo.add(MedicalGas);
      listOne.add(Gel);
      listTwo.add(Gel);
      listOne.add(Implant);
      listTwo.add(Implant);
      listOne.add(Ovule);
      listTwo.add(Ovule);
      listOne.add(Patch);
      listTwo.add(Patch);
      listOne.add(Paste);
      listTwo.add(Paste);
      listOne.add(Powder);
      listTwo.add(Powder);
      // Suppository, code 20, is the final entry added to both catalogs.
      listOne.add(Suppository);
      listTwo.add(Suppository);
   }
}
