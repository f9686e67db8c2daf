/*
 * Defines 34 vehicle and crane configurations as NamedDescription constants and files each one
 * into allVehicleTypes plus exactly one of eight narrower DescriptionCatalog groups. The static
 * block runs once during class initialization, after every constant above it has been built. It
 * adds each constant to the full catalog first and then to its group, so allVehicleTypes receives
 * entries in declaration order. Every articulated tractor combination goes into articulatedTrucks,
 * including those that add a trailer or a second semitrailer. Cranes are split into boom cranes,
 * platform cranes and a single crane-service entry.
 */
package com.belnovio.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Catálogo de tipos de vehículo
 *
 * <p>Especifica configuraciones de camiones, remolques y equipos de grúa
 *
 */
public class VehicleTypeCatalog {

    /**
     * The only member of lightCargoVehicles. Like every constant here it passes false as the third
     * argument.
     */
    public static final NamedDescription lightCargoVehicle = new NamedDescription(
        "VL",
        "Vehículo ligero de carga (2 llantas en el eje delantero y 2 llantas en el eje trasero)",
        false);
    /**
     * The two unit trucks differ in their rear axles, per the descriptions: 4 rear tires for C2
     * against 6 or 8 on two rear axles for C3.
     */
    public static final NamedDescription truck2Axle = new NamedDescription(
        "C2",
        "Camión Unitario (2 llantas en el eje delantero y 4 llantas en el eje trasero)",
        false);
    public static final NamedDescription truck3Axle = new NamedDescription(
        "C3",
        "Camión Unitario (2 llantas en el eje delantero y 6 o 8 llantas en los dos ejes traseros)",
        false);
    /**
     * The truckTrailer name digits follow the code, not the tire counts. For example,
     * truckTrailer3x2 (C3R2) describes 10 tires on the truck and 8 on the trailer.
     */
    public static final NamedDescription truckTrailer2x2 = new NamedDescription(
        "C2R2",
        "Camión-Remolque (6 llantas en el camión y 8 llantas en remolque)",
        false);
    public static final NamedDescription truckTrailer3x2 = new NamedDescription(
        "C3R2",
        "Camión-Remolque (10 llantas en el camión y 8 llantas en remolque)",
        false);
    public static final NamedDescription truckTrailer2x3 = new NamedDescription(
        "C2R3",
        "Camión-Remolque (6 llantas en el camión y 12 llantas en remolque)",
        false);
    public static final NamedDescription truckTrailer3x3 = new NamedDescription(
        "C3R3",
        "Camión-Remolque (10 llantas en el camión y 12 llantas en remolque)",
        false);
    /**
     * The articulated tractor-semitrailer entries run in a 2-by-3 grid: tractors with 6 or 10
     * tires, each with semitrailers of 4, 8 or 12 tires. That gives six constants.
     */
    public static final NamedDescription artic2x1 = new NamedDescription(
        "T2S1",
        "Tractocamión Articulado (6 llantas en el tractocamión, 4 llantas en el semirremolque)",
        false);
    public static final NamedDescription artic2x2 = new NamedDescription(
        "T2S2",
        "Tractocamión Articulado (6 llantas en el tractocamión, 8 llantas en el semirremolque)",
        false);
    public static final NamedDescription artic2x3 = new NamedDescription(
        "T2S3",
        "Tractocamión Articulado (6 llantas en el tractocamión, 12 llantas en el semirremolque)",
        false);
    public static final NamedDescription artic3x1 = new NamedDescription(
        "T3S1",
        "Tractocamión Articulado (10 llantas en el tractocamión, 4 llantas en el semirremolque)",
        false);
    public static final NamedDescription artic3x2 = new NamedDescription(
        "T3S2",
        "Tractocamión Articulado (10 llantas en el tractocamión, 8 llantas en el semirremolque)",
        false);
    public static final NamedDescription artic3x3 = new NamedDescription(
        "T3S3",
        "Tractocamión Articulado (10 llantas en el tractocamión, 12 llantas en el semirremolque)",
        false);
    /**
     * Although the names say roadTrain, the static block puts these eight
     * tractor-semitrailer-trailer entries into articulatedTrucks; there is no separate catalog for
     * them.
     */
    public static final NamedDescription roadTrain2x1x2 = new NamedDescription(
        "T2S1R2",
        "Tractocamión Semirremolque-Remolque (6 llantas en el tractocamión, 4 llantas en el semirremolque y 8 llantas en el remolque)",
        false);
    public static final NamedDescription roadTrain2x2x2 = new NamedDescription(
        "T2S2R2",
        "Tractocamión Semirremolque-Remolque (6 llantas en el tractocamión, 8 llantas en el semirremolque y 8 llantas en el remolque)",
        false);
    public static final NamedDescription roadTrain2x1x3 = new NamedDescription(
        "T2S1R3",
        "Tractocamión Semirremolque-Remolque (6 llantas en el tractocamión, 4 llantas en el semirremolque y 12 llantas en el remolque)",
        false);
    public static final NamedDescription roadTrain3x1x2 = new NamedDescription(
        "T3S1R2",
        "Tractocamión Semirremolque-Remolque (10 llantas en el tractocamión, 4 llantas en el semirremolque y 8 llantas en el remolque)",
        false);
    public static final NamedDescription roadTrain3x1x3 = new NamedDescription(
        "T3S1R3",
        "Tractocamión Semirremolque-Remolque (10 llantas en el tractocamión, 4 llantas en el semirremolque y 12 llantas en el remolque)",
        false);
    public static final NamedDescription roadTrain3x2x2 = new NamedDescription(
        "T3S2R2",
        "Tractocamión Semirremolque-Remolque (10 llantas en el tractocamión, 8 llantas en el semirremolque y 8 llantas en el remolque)",
        false);
    public static final NamedDescription roadTrain3x2x3 = new NamedDescription(
        "T3S2R3",
        "Tractocamión Semirremolque-Remolque (10 llantas en el tractocamión, 8 llantas en el semirremolque y 12 llantas en el remolque)",
        false);
    /**
     * The only combination whose trailer has 16 tires; every other trailer in this class has 8 or
     * 12.
     */
    public static final NamedDescription roadTrain3x2x4 = new NamedDescription(
        "T3S2R4",
        "Tractocamión Semirremolque-Remolque (10 llantas en el tractocamión, 8 llantas en el semirremolque y 16 llantas en el remolque)",
        false);
    /**
     * Tractor with two semitrailers; these three entries also go into articulatedTrucks.
     */
    public static final NamedDescription semiSemi2x2x2 = new NamedDescription(
        "T2S2S2",
        "Tractocamión Semirremolque-Semirremolque (6 llantas en el tractocamión, 8 llantas en el semirremolque delantero y 8 llantas en el semirremolque trasero)",
        false);
    public static final NamedDescription semiSemi3x2x2 = new NamedDescription(
        "T3S2S2",
        "Tractocamión Semirremolque-Semirremolque (10 llantas en el tractocamión, 8 llantas en el semirremolque delantero y 8 llantas en el semirremolque trasero)",
        false);
    public static final NamedDescription semiSemi3x3x2 = new NamedDescription(
        "T3S3S2",
        "Tractocamión Semirremolque-Semirremolque (10 llantas en el tractocamión, 12 llantas en el semirremolque delantero y 8 llantas en el semirremolque trasero)",
        false);
    /**
     * The sole member of heavyCargoVehicles; its description covers bulky and/or heavy specialised
     * cargo.
     */
    public static final NamedDescription heavyCargo = new NamedDescription(
        "OTROEVGP",
        "Especializado de carga Voluminosa y/o Gran Peso",
        false);
    /**
     * The sole member of craneServices, kept apart from the boom and platform crane groups even
     * though all three concern cranes.
     */
    public static final NamedDescription craneService = new NamedDescription(
        "OTROSG",
        "Servicio de Grúas",
        false);
    /**
     * Boom cranes come in types A to D, and all four go to boomCranes.
     */
    public static final NamedDescription craneBoomA = new NamedDescription(
        "GPLUTA",
        "Grúa de Pluma Tipo A",
        false);
    public static final NamedDescription craneBoomB = new NamedDescription(
        "GPLUTB",
        "Grúa de Pluma Tipo B",
        false);
    public static final NamedDescription craneBoomC = new NamedDescription(
        "GPLUTC",
        "Grúa de Pluma Tipo C",
        false);
    public static final NamedDescription craneBoomD = new NamedDescription(
        "GPLUTD",
        "Grúa de Pluma Tipo D",
        false);
    /**
     * Platform cranes mirror the boom cranes with types A to D, and all four go to platformCranes.
     */
    public static final NamedDescription cranePlatformA = new NamedDescription(
        "GPLATA",
        "Grúa de Plataforma Tipo A",
        false);
    public static final NamedDescription cranePlatformB = new NamedDescription(
        "GPLATB",
        "Grúa de Plataforma Tipo B",
        false);
    public static final NamedDescription cranePlatformC = new NamedDescription(
        "GPLATC",
        "Grúa de Plataforma Tipo C",
        false);
    public static final NamedDescription cranePlatformD = new NamedDescription(
        "GPLATD",
        "Grúa de Plataforma Tipo D",
        false);
    /**
     * Receives all 34 constants, each added once, in declaration order; the group catalogs below
     * together hold the same 34 with none in two groups.
     */
    public static final com.belnovio.aux.catalog.DescriptionCatalog allVehicleTypes = new com.belnovio.aux.catalog.DescriptionCatalog();
    /**
     * Group sizes after initialization: lightCargoVehicles 1, unitTrucks 2, truckTrailers 4,
     * articulatedTrucks 17, heavyCargoVehicles 1, boomCranes 4, platformCranes 4, craneServices 1,
     * summing to 34. The final modifier fixes only the reference, and add is callable from this
     * package, so the contents can still change.
     */
    public static final com.belnovio.aux.catalog.DescriptionCatalog lightCargoVehicles = new com.belnovio.aux.catalog.DescriptionCatalog();
    public static final com.belnovio.aux.catalog.DescriptionCatalog unitTrucks = new com.belnovio.aux.catalog.DescriptionCatalog();
    public static final com.belnovio.aux.catalog.DescriptionCatalog truckTrailers = new com.belnovio.aux.catalog.DescriptionCatalog();
    public static final com.belnovio.aux.catalog.DescriptionCatalog articulatedTrucks = new com.belnovio.aux.catalog.DescriptionCatalog();
    public static final com.belnovio.aux.catalog.DescriptionCatalog heavyCargoVehicles = new com.belnovio.aux.catalog.DescriptionCatalog();
    public static final com.belnovio.aux.catalog.DescriptionCatalog boomCranes = new com.belnovio.aux.catalog.DescriptionCatalog();
    public static final com.belnovio.aux.catalog.DescriptionCatalog platformCranes = new com.belnovio.aux.catalog.DescriptionCatalog();
    public static final com.belnovio.aux.catalog.DescriptionCatalog craneServices = new com.belnovio.aux.catalog.DescriptionCatalog();
    static {
        // Java runs this block after the static fields above, in textual order, so every constant
        // passed to add is already built. Each constant gets two calls, first to allVehicleTypes
        // and then to its group, and a new constant needs both to appear in either place.
        allVehicleTypes.add(lightCargoVehicle);
        lightCargoVehicles.add(lightCargoVehicle);
        allVehicleTypes.add(truck2Axle);
        unitTrucks.add(truck2Axle);
        allVehicleTypes.add(truck3Axle);
        unitTrucks.add(truck3Axle);
        allVehicleTypes.add(truckTrailer2x2);
        truckTrailers.add(truckTrailer2x2);
        allVehicleTypes.add(truckTrailer3x2);
        truckTrailers.add(truckTrailer3x2);
        allVehicleTypes.add(truckTrailer2x3);
        truckTrailers.add(truckTrailer2x3);
        allVehicleTypes.add(truckTrailer3x3);
        truckTrailers.add(truckTrailer3x3);
        // The 17 articulatedTrucks additions begin here and run through semiSemi3x3x2.
        allVehicleTypes.add(artic2x1);
        articulatedTrucks.add(artic2x1);
        allVehicleTypes.add(artic2x2);
        articulatedTrucks.add(artic2x2);
        allVehicleTypes.add(artic2x3);
        articulatedTrucks.add(artic2x3);
        allVehicleTypes.add(artic3x1);
        articulatedTrucks.add(artic3x1);
        allVehicleTypes.add(artic3x2);
        articulatedTrucks.add(artic3x2);
        allVehicleTypes.add(artic3x3);
        articulatedTrucks.add(artic3x3);
        // The road-train entries keep going into articulatedTrucks, extending that group rather
        // than starting a new one.
        allVehicleTypes.add(roadTrain2x1x2);
        articulatedTrucks.add(roadTrain2x1x2);
        allVehicleTypes.add(roadTrain2x2x2);
        articulatedTrucks.add(roadTrain2x2x2);
        allVehicleTypes.add(roadTrain2x1x3);
        articulatedTrucks.add(roadTrain2x1x3);
        allVehicleTypes.add(roadTrain3x1x2);
        articulatedTrucks.add(roadTrain3x1x2);
        allVehicleTypes.add(roadTrain3x1x3);
        articulatedTrucks.add(roadTrain3x1x3);
        allVehicleTypes.add(roadTrain3x2x2);
        articulatedTrucks.add(roadTrain3x2x2);
        allVehicleTypes.add(roadTrain3x2x3);
        articulatedTrucks.add(roadTrain3x2x3);
        allVehicleTypes.add(roadTrain3x2x4);
        articulatedTrucks.add(roadTrain3x2x4);
        allVehicleTypes.add(semiSemi2x2x2);
        articulatedTrucks.add(semiSemi2x2x2);
        allVehicleTypes.add(semiSemi3x2x2);
        articulatedTrucks.add(semiSemi3x2x2);
        allVehicleTypes.add(semiSemi3x3x2);
        articulatedTrucks.add(semiSemi3x3x2);
        // The non-tractor specialised entries follow, each added to its own single-member or crane
        // group.
        allVehicleTypes.add(heavyCargo);
        heavyCargoVehicles.add(heavyCargo);
        // The crane-service entry is added before the boom and platform cranes, so it precedes
        // them in allVehicleTypes.
        allVehicleTypes.add(craneService);
        craneServices.add(craneService);
        allVehicleTypes.add(craneBoomA);
        boomCranes.add(craneBoomA);
        allVehicleTypes.add(craneBoomB);
        boomCranes.add(craneBoomB);
        allVehicleTypes.add(craneBoomC);
        boomCranes.add(craneBoomC);
        allVehicleTypes.add(craneBoomD);
        boomCranes.add(craneBoomD);
        // The platform cranes are the last four additions, so they close allVehicleTypes as well
        // as filling platformCranes.
        allVehicleTypes.add(cranePlatformA);
        platformCranes.add(cranePlatformA);
        allVehicleTypes.add(cranePlatformB);
        platformCranes.add(cranePlatformB);
        allVehicleTypes.add(cranePlatformC);
        platformCranes.add(cranePlatformC);
        allVehicleTypes.add(cranePlatformD);
        platformCranes.add(cranePlatformD);
    }
}
