/*
 * Defines eleven conveyance-type entries, codes TC01 to TC11, and sorts them into three catalogs.
 * mainList receives all eleven. The intermodal flatcar goes only to intermodalList, and the other
 * ten go to secondList. The static block builds this split once, when the class is first
 * initialized.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class ConveyanceTypes {
   public static final NamedDescription Van = new NamedDescription("TC01", "Furgón", false);
   public static final NamedDescription Gondola = new NamedDescription("TC02", "Góndola", false);
   public static final NamedDescription Hopper = new NamedDescription("TC03", "Tolva", false);
   public static final NamedDescription Tank = new NamedDescription("TC04", "Tanque", false);
   public static final NamedDescription IntermodalFlatcar = new NamedDescription("TC05", "Plataforma Intermodal", false);
   public static final NamedDescription GeneralFlatcar = new NamedDescription("TC06", "Plataforma de Uso General ", false);
   public static final NamedDescription AutoFlatcar = new NamedDescription("TC07", "Plataforma Automotriz", false);
   public static final NamedDescription Locomotive = new NamedDescription("TC08", "Locomotora", false);
   public static final NamedDescription SpecialCar = new NamedDescription("TC09", "Carro Especial", false);
   public static final NamedDescription Passenger = new NamedDescription("TC10", "Pasajeros", false);
   public static final NamedDescription TrackMaintenance = new NamedDescription("TC11", "Mantenimiento de Vía", false);
   /**
    * Complete catalog: every entry defined above, in code order.
    */
   public static final DescriptionCatalog mainList = new DescriptionCatalog();
   /**
    * Holds every entry except IntermodalFlatcar, so secondList and intermodalList are disjoint and
    * together hold the same eleven entries as mainList.
    */
   public static final DescriptionCatalog secondList = new DescriptionCatalog();
   /**
    * Holds only IntermodalFlatcar.
    */
   public static final DescriptionCatalog intermodalList = new DescriptionCatalog();

   static {
      mainList.add(Van);
      secondList.add(Van);
      mainList.add(Gondola);
      secondList.add(Gondola);
      mainList.add(Hopper);
      secondList.add(Hopper);
      mainList.add(Tank);
      secondList.add(Tank);
      // The one break in the pattern: TC05 pairs with intermodalList instead of secondList. As a
      // result secondList holds ten entries and intermodalList holds one.
      mainList.add(IntermodalFlatcar);
      intermodalList.add(IntermodalFlatcar);
      mainList.add(GeneralFlatcar);
      secondList.add(GeneralFlatcar);
      mainList.add(AutoFlatcar);
      secondList.add(AutoFlatcar);
      mainList.add(Locomotive);
      secondList.add(Locomotive);
      mainList.add(SpecialCar);
      secondList.add(SpecialCar);
      mainList.add(Passenger);
      secondList.add(Passenger);
      mainList.add(TrackMaintenance);
      secondList.add(TrackMaintenance);
   }
}
