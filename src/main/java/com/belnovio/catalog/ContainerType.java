/*
 * Defines nine container types as NamedDescription constants with codes "CM001" to "CM009" and
 * fills two public catalogs from them during class initialization. Every constant is added to both
 * catalog and alternateCatalog, with one pair of adds per constant. The two catalogs therefore
 * receive identical entries in the same order and are passed the same instances.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of container types.
 */
public class ContainerType {
    /**
     * Every code is the "CM" prefix followed by a three-digit zero-padded number, so all nine
     * codes have the same length.
     */
    public static final NamedDescription reefer20ft = new NamedDescription("CM001", "Contenedores refrigerados de 20FT", false);
    public static final NamedDescription reefer40ft = new NamedDescription("CM002", "Contenedores refrigerados de 40FT", false);
    public static final NamedDescription standard8ft = new NamedDescription("CM003", "Contenedores estándar de 8FT", false);
    public static final NamedDescription standard10ft = new NamedDescription("CM004", "Contenedores estándar de 10FT", false);
    public static final NamedDescription standard20ft = new NamedDescription("CM005", "Contenedores estándar de 20FT", false);
    public static final NamedDescription standard40ft = new NamedDescription("CM006", "Contenedores estándar de 40FT", false);
    public static final NamedDescription openSide = new NamedDescription("CM007", "Contenedores Open Side", false);
    public static final NamedDescription isoTank = new NamedDescription("CM008", "Contenedor Isotanque", false);
    public static final NamedDescription flatRack = new NamedDescription("CM009", "Contenedor flat racks", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();
    /**
     * Holds the same nine entries as catalog; unlike the Incoterm alternate catalog, it leaves no
     * entry out.
     */
    public static final DescriptionCatalog alternateCatalog = new DescriptionCatalog();

    static {
        // Each constant is added to both catalogs back to back, so a new container type needs both
        // adds to appear in each catalog.
        catalog.add(reefer20ft);
        alternateCatalog.add(reefer20ft);
        catalog.add(reefer40ft);
        alternateCatalog.add(reefer40ft);
        catalog.add(standard8ft);
        alternateCatalog.add(standard8ft);
        catalog.add(standard10ft);
        alternateCatalog.add(standard10ft);
        catalog.add(standard20ft);
        alternateCatalog.add(standard20ft);
        catalog.add(standard40ft);
        alternateCatalog.add(standard40ft);
        catalog.add(openSide);
        alternateCatalog.add(openSide);
        catalog.add(isoTank);
        alternateCatalog.add(isoTank);
        catalog.add(flatRack);
        alternateCatalog.add(flatRack);
    }
}
