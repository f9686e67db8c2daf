/*
 * Defines three tax types with codes "01" to "03" as constants and adds them, in that order, to
 * one shared catalog when the class is initialized.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * TaxTypeCatalog class
 *
 */
public class TaxTypeCatalog
{
    /**
     * Other catalogs here also start at "01", so a code has meaning only together with its
     * catalog.
     */
    static final public NamedDescription isr=
        new NamedDescription("01","ISR", false);

    static final public NamedDescription iva=
        new NamedDescription("02","IVA", false);

    static final public NamedDescription ieps=
        new NamedDescription("03","IEPS", false);

    static final public DescriptionCatalog taxTypes=new DescriptionCatalog();

    static
    {
        taxTypes.add(TaxTypeCatalog.isr);
        taxTypes.add(TaxTypeCatalog.iva);
        taxTypes.add(TaxTypeCatalog.ieps);
    }
}
