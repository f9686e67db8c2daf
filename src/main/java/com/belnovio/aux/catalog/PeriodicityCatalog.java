/*
 * Defines payment-periodicity entries as NamedDescription constants with two-digit string codes,
 * registers all eleven in a DescriptionCatalog in declaration order, and exposes a shorter list of
 * commonly used periods.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

public class PeriodicityCatalog {

    public final static NamedDescription DIARIO = new NamedDescription("01", "Diario", false);
    public final static NamedDescription SEMANAL = new NamedDescription("02", "Semanal", false);
    public final static NamedDescription CATORCENAL = new NamedDescription("03", "Catorcenal", false);
    public final static NamedDescription QUINCENAL = new NamedDescription("04", "Quincenal", false);
    public final static NamedDescription MENSUAL = new NamedDescription("05", "Mensual", false);
    public final static NamedDescription BIMESTRAL = new NamedDescription("06", "Bimestral", false);
    public final static NamedDescription UNIDAD_OBRA = new NamedDescription("07", "Unidad obra", false);
    public final static NamedDescription COMISION = new NamedDescription("08", "Comisión", false);
    public final static NamedDescription PRECIO_ALZADO = new NamedDescription("09", "Precio alzado", false);
    public final static NamedDescription DECENAL = new NamedDescription("10", "Decenal", false);
    /**
     * The code jumps from "10" to "99"; as a string it still sorts after the others, but the codes
     * are not a contiguous range.
     */
    public final static NamedDescription OTRA_PERIODICIDAD = new NamedDescription("99", "Otra Periodicidad", false);

    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(DIARIO);
        catalog.add(SEMANAL);
        catalog.add(CATORCENAL);
        catalog.add(QUINCENAL);
        catalog.add(MENSUAL);
        catalog.add(BIMESTRAL);
        catalog.add(UNIDAD_OBRA);
        catalog.add(COMISION);
        catalog.add(PRECIO_ALZADO);
        catalog.add(DECENAL);
        catalog.add(OTRA_PERIODICIDAD);
    }

    /**
     * Returns codes "02" to "05" in that order; "01" and "06" onward are left out. The list from
     * Arrays.asList is fixed-size, so callers cannot add to it or remove from it, and each call
     * returns a new one.
     */
    public static List<NamedDescription> listCommonPeriods() {
        return Arrays.asList(SEMANAL, CATORCENAL, QUINCENAL, MENSUAL);
    }

}
