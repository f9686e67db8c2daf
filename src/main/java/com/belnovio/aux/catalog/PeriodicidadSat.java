/*
 * Defines the five global-CFDI periodicity codes as constants and adds them to a shared catalog in
 * a static block that runs at class load, so the catalog is complete before any code can read it.
 * The keys are two-digit strings, so their leading zeros are kept.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Periodicidad de la información global (c_Periodicidad del SAT), para el CFDI global a público
 * en general.
 */
public class PeriodicidadSat {

    public final static NamedDescription DIARIA = new NamedDescription("01", "Diario", false);
    public final static NamedDescription SEMANAL = new NamedDescription("02", "Semanal", false);
    public final static NamedDescription QUINCENAL = new NamedDescription("03", "Quincenal", false);
    public final static NamedDescription MENSUAL = new NamedDescription("04", "Mensual", false);
    public final static NamedDescription BIMESTRAL = new NamedDescription("05", "Bimestral", false);

    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(DIARIA);
        catalog.add(SEMANAL);
        catalog.add(QUINCENAL);
        catalog.add(MENSUAL);
        catalog.add(BIMESTRAL);
    }
}
