/*
 * Registers a single transfer entry, code "01", in its own DescriptionCatalog, apart from the
 * payment registry that also uses "01".
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class SpeiCatalog {
    public static final NamedDescription SPEI = new NamedDescription("01", "SPEI");

    public static final DescriptionCatalog TRANSFER_REGISTRY = new DescriptionCatalog();

    static {
        TRANSFER_REGISTRY.add(SPEI);
    }
}
