/*
 * Holds the two SAT payroll types as shared constants and registers both in one catalog, which the
 * static block fills once when the class is first loaded, so readers never see it empty.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Tipos de nómina (c_TipoNomina del SAT). La nómina guarda la descripción, y el complemento de
 * nómina lleva la clave.
 */
public class PayrollTypeCatalog {

    public final static NamedDescription ordinary = new NamedDescription("O", "Ordinaria", false);
    public final static NamedDescription extraordinary = new NamedDescription("E", "Extraordinaria", false);

    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(ordinary);
        catalog.add(extraordinary);
    }
}
