/*
 * Defines thirty-one trailer-type entries with CTR codes, each pairing a code with a Spanish
 * description and false. Every one of them goes into the single catalog allTypes. Unlike the other
 * catalog holders shown, this class keeps one catalog only, so each add call appears once. The
 * static block fills allTypes once, when the class initializes.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class TrailerTypes {
   /**
    * Codes are six-character strings: the letters CTR followed by a zero-padded three-digit
    * number, so they sort correctly as text.
    */
   public static final NamedDescription Trestle = new NamedDescription("CTR001", "Caballete", false);
   public static final NamedDescription Box = new NamedDescription("CTR002", "Caja", false);
   public static final NamedDescription OpenBox = new NamedDescription("CTR003", "Caja Abierta", false);
   public static final NamedDescription ClosedBox = new NamedDescription("CTR004", "Caja Cerrada", false);
   public static final NamedDescription FrontLoaderBox = new NamedDescription("CTR005", "Caja De Recolección Con Cargador Frontal", false);
   public static final NamedDescription RefrigeratedBox = new NamedDescription("CTR006", "Caja Refrigerada", false);
   public static final NamedDescription DryBox = new NamedDescription("CTR007", "Caja Seca", false);
   public static final NamedDescription TransferBox = new NamedDescription("CTR008", "Caja Transferencia", false);
   public static final NamedDescription LowBed = new NamedDescription("CTR009", "Cama Baja o Cuello Ganso", false);
   public static final NamedDescription ContainerChassis = new NamedDescription("CTR010", "Chasis Portacontenedor", false);
   public static final NamedDescription ConventionalChassis = new NamedDescription("CTR011", "Convencional De Chasis", false);
   public static final NamedDescription SpecialEquipment = new NamedDescription("CTR012", "Equipo Especial", false);
   public static final NamedDescription Stakes = new NamedDescription("CTR013", "Estacas", false);
   public static final NamedDescription LeadGondola = new NamedDescription("CTR014", "Góndola Madrina", false);
   public static final NamedDescription IndustrialCrane = new NamedDescription("CTR015", "Grúa Industrial", false);
   /**
    * Crane (CTR016) and IndustrialCrane (CTR015) are separate entries with distinct codes, as are
    * Platform, CranePlatform and CurtainPlatform.
    */
   public static final NamedDescription Crane = new NamedDescription("CTR016", "Grúa", false);
   public static final NamedDescription Integral = new NamedDescription("CTR017", "Integral", false);
   public static final NamedDescription Cage = new NamedDescription("CTR018", "Jaula", false);
   public static final NamedDescription HalfStakeTrailer = new NamedDescription("CTR019", "Media Redila", false);
   public static final NamedDescription PalletCells = new NamedDescription("CTR020", "Pallet o Celdillas", false);
   public static final NamedDescription Platform = new NamedDescription("CTR021", "Plataforma", false);
   public static final NamedDescription CranePlatform = new NamedDescription("CTR022", "Plataforma Con Grúa", false);
   public static final NamedDescription CurtainPlatform = new NamedDescription("CTR023", "Plataforma Encortinada", false);
   public static final NamedDescription Stakebed = new NamedDescription("CTR024", "Redilas", false);
   /**
    * Reefer, described as "Refrigerador", is a separate entry from RefrigeratedBox (CTR006), so
    * select entries by code rather than by meaning.
    */
   public static final NamedDescription Reefer = new NamedDescription("CTR025", "Refrigerador", false);
   public static final NamedDescription Mixer = new NamedDescription("CTR026", "Revolvedora", false);
   public static final NamedDescription SemiBox = new NamedDescription("CTR027", "Semicaja", false);
   /**
    * Tank and Hopper share constant names and Spanish descriptions with entries in
    * ConveyanceTypes, but they carry CTR codes here. Each class builds its own objects with new,
    * so the two sets of constants are distinct and must not be mixed up.
    */
   public static final NamedDescription Tank = new NamedDescription("CTR028", "Tanque", false);
   public static final NamedDescription Hopper = new NamedDescription("CTR029", "Tolva", false);
   public static final NamedDescription Dump = new NamedDescription("CTR031", "Volteo", false);
   public static final NamedDescription DetachableDump = new NamedDescription("CTR032", "Volteo Desmontable", false);
   /**
    * The single catalog holds every entry. Declaring it final fixes only the reference, and the
    * static block supplies its contents.
    */
   public static final DescriptionCatalog allTypes = new DescriptionCatalog();

   static {
      // Runs once at class initialization, after every constant above is built. It adds the
      // constants to allTypes in the order they are declared, which follows ascending code.
      allTypes.add(Trestle);
      allTypes.add(Box);
      allTypes.add(OpenBox);
      allTypes.add(ClosedBox);
      allTypes.add(FrontLoaderBox);
      allTypes.add(RefrigeratedBox);
      allTypes.add(DryBox);
      allTypes.add(TransferBox);
      allTypes.add(LowBed);
      allTypes.add(ContainerChassis);
      allTypes.add(ConventionalChassis);
      allTypes.add(SpecialEquipment);
      allTypes.add(Stakes);
      allTypes.add(LeadGondola);
      allTypes.add(IndustrialCrane);
      allTypes.add(Crane);
      allTypes.add(Integral);
      allTypes.add(Cage);
      allTypes.add(HalfStakeTrailer);
      allTypes.add(PalletCells);
      allTypes.add(Platform);
      allTypes.add(CranePlatform);
      allTypes.add(CurtainPlatform);
      allTypes.add(Stakebed);
      allTypes.add(Reefer);
      allTypes.add(Mixer);
      allTypes.add(SemiBox);
      allTypes.add(Tank);
      allTypes.add(Hopper);
      allTypes.add(Dump);
      // DetachableDump, which has the highest code, is the last entry added.
      allTypes.add(DetachableDump);
   }
}
