/*
 * Defines three pay schemes as NamedDescription constants and registers them in the public
 * catalog, in declaration order, during class initialization.
 */
package com.belnovio.aux.aux.labor;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of pay schemes.
 */
public class PayScheme {
    /**
     * Codes here start at "0", while the employment type codes start at "1".
     */
    public static final NamedDescription fixedPay = new NamedDescription("0", "Fijo", false);
    public static final NamedDescription variablePay = new NamedDescription("1", "Variable", false);
    public static final NamedDescription mixedPay = new NamedDescription("2", "Mixto", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(fixedPay);
        catalog.add(variablePay);
        catalog.add(mixedPay);
    }
}
