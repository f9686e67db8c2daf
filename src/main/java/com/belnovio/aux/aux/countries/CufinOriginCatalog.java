/*
 * Defines six CUFIN origins as public constants with codes "01" through "06" and Spanish labels,
 * and adds all six to one shared catalog when the class is initialized. None of the fields is a
 * compile-time constant, so reading any of them initializes the class; by the time a caller sees a
 * field, the static block has already filled the catalog.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * CufinOriginCatalog class
 *
 */
public class CufinOriginCatalog
{
    static final public NamedDescription fromCufin=
        new NamedDescription("01","Proviene de CUFIN", false);

    static final public NamedDescription notFromCufin=
        new NamedDescription("02","No proviene de CUFIN", false);

    static final public NamedDescription capitalReduction=
        new NamedDescription("03","Reembolso o reducción de capital", false);

    static final public NamedDescription companyLiquidation=
        new NamedDescription("04","Liquidación de la persona moral", false);

    static final public NamedDescription cufinre=
        new NamedDescription("05","CUFINRE", false);

    static final public NamedDescription cufinBefore2014=
        new NamedDescription("06","Proviene de CUFIN al 31 de diciembre 2013", false);

    /**
     * The final modifier fixes only the reference. add is public, so other code can still append
     * to this shared list.
     */
    static final public DescriptionCatalog origins=new DescriptionCatalog();

    static
    {
        origins.add(CufinOriginCatalog.fromCufin);
        origins.add(CufinOriginCatalog.notFromCufin);
        origins.add(CufinOriginCatalog.capitalReduction);
        origins.add(CufinOriginCatalog.companyLiquidation);
        origins.add(CufinOriginCatalog.cufinre);
        origins.add(CufinOriginCatalog.cufinBefore2014);
    }
}
