/*
 * Defines the work-risk classes as constants and registers all six in one catalog during class
 * initialization, so the catalog is filled before first use. Keys 1 to 5 follow the class
 * numerals, and 99 stands apart as the not-applicable entry.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Clases del seguro de riesgos de trabajo (c_RiesgoPuesto del SAT), que la empresa registra ante
 * el IMSS y el recibo de nómina lleva como RiesgoPuesto.
 */
public class RiesgoClaseRegistry {

    public final static NamedDescription CLASE_I = new NamedDescription("1", "Clase I", false);
    public final static NamedDescription CLASE_II = new NamedDescription("2", "Clase II", false);
    public final static NamedDescription CLASE_III = new NamedDescription("3", "Clase III", false);
    public final static NamedDescription CLASE_IV = new NamedDescription("4", "Clase IV", false);
    public final static NamedDescription CLASE_V = new NamedDescription("5", "Clase V", false);
    public final static NamedDescription NO_APLICA = new NamedDescription("99", "No aplica", false);

    /**
     * Named INSTANCE here, unlike the catalog field of the sibling catalog classes, so callers
     * must use this name.
     */
    public final static DescriptionCatalog INSTANCE = new DescriptionCatalog();

    static {
        INSTANCE.add(CLASE_I);
        INSTANCE.add(CLASE_II);
        INSTANCE.add(CLASE_III);
        INSTANCE.add(CLASE_IV);
        INSTANCE.add(CLASE_V);
        INSTANCE.add(NO_APLICA);
    }
}
