/*
 * Defines three income-type entries with two-letter codes ("IP", "IF", "IM") and registers each in
 * a shared DescriptionCatalog when the class is initialized.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Describes the different types of income that are available.
 */
public class IncomeTypeCatalog {

    public final static NamedDescription OWN_INCOME = new NamedDescription("IP", "Ingresos propios", false);
    public final static NamedDescription FEDERAL_INCOME = new NamedDescription("IF", "Ingreso federales", false);
    public final static NamedDescription MIXED_INCOME = new NamedDescription("IM", "Ingresos mixtos", false);

    /**
     * The static block below fills this catalog, and it must follow this declaration to compile.
     */
    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(OWN_INCOME);
        catalog.add(FEDERAL_INCOME);
        catalog.add(MIXED_INCOME);
    }
}
