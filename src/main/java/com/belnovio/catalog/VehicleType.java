/*
 * Defines twelve vehicle and equipment types as NamedDescription constants with codes "PT01" to
 * "PT12" and fills two public catalogs from them when the class is initialized. Each constant is
 * passed to catalog and then to alternateCatalog, so both receive the same twelve instances in the
 * same order.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of vehicle and equipment types.
 */
public class VehicleType {
    /**
     * Every code is the "PT" prefix followed by a two-digit zero-padded number, which keeps each
     * code four characters long.
     */
    public static final NamedDescription singleTruck = new NamedDescription("PT01", "Camión unitario", false);
    public static final NamedDescription truck = new NamedDescription("PT02", "Camión", false);
    public static final NamedDescription tractorTruck = new NamedDescription("PT03", "Tractocamión", false);
    public static final NamedDescription trailer = new NamedDescription("PT04", "Remolque", false);
    public static final NamedDescription semiTrailer = new NamedDescription("PT05", "Semirremolque", false);
    public static final NamedDescription lightCargoVehicle = new NamedDescription("PT06", "Vehículo ligero de carga", false);
    public static final NamedDescription crane = new NamedDescription("PT07", "Grúa", false);
    public static final NamedDescription aircraft = new NamedDescription("PT08", "Aeronave", false);
    public static final NamedDescription ship = new NamedDescription("PT09", "Barco o buque", false);
    public static final NamedDescription railcar = new NamedDescription("PT10", "Carro o vagón", false);
    /**
     * Container appears here as an equipment type with code "PT11", separate from the "CM" codes
     * of the container-type catalog.
     */
    public static final NamedDescription container = new NamedDescription("PT11", "Contenedor", false);
    public static final NamedDescription locomotive = new NamedDescription("PT12", "Locomotora", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();
    /**
     * Receives exactly the same entries as catalog; no vehicle type is left out of it.
     */
    public static final DescriptionCatalog alternateCatalog = new DescriptionCatalog();

    static {
        // Each pair of adds keeps the two catalogs in step; adding a type to only one of them
        // would make the catalogs diverge.
        catalog.add(singleTruck);
        alternateCatalog.add(singleTruck);
        catalog.add(truck);
        alternateCatalog.add(truck);
        catalog.add(tractorTruck);
        alternateCatalog.add(tractorTruck);
        catalog.add(trailer);
        alternateCatalog.add(trailer);
        catalog.add(semiTrailer);
        alternateCatalog.add(semiTrailer);
        catalog.add(lightCargoVehicle);
        alternateCatalog.add(lightCargoVehicle);
        catalog.add(crane);
        alternateCatalog.add(crane);
        catalog.add(aircraft);
        alternateCatalog.add(aircraft);
        catalog.add(ship);
        alternateCatalog.add(ship);
        catalog.add(railcar);
        alternateCatalog.add(railcar);
        catalog.add(container);
        alternateCatalog.add(container);
        catalog.add(locomotive);
        alternateCatalog.add(locomotive);
    }
}
