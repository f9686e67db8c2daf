/*
 * Defines six goods-movement types as NamedDescription constants with two-digit string codes and
 * registers them, in declaration order, in one public catalog during class initialization.
 */
package com.belnovio.aux.aux.shipping;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of goods movement types.
 */
public class MovementTypes {
    /**
     * Codes are zero-padded strings, so "01" and "1" are different values.
     */
    public static final NamedDescription previouslyInvoiced = new NamedDescription("01", "Envío de mercancías facturadas con anterioridad", false);
    public static final NamedDescription relocation = new NamedDescription("02", "Reubicación de mercancías propias", false);
    public static final NamedDescription consignment = new NamedDescription("03", "Envío de mercancías objeto de contrato de consignación", false);
    public static final NamedDescription laterDisposal = new NamedDescription("04", "Envío de mercancías para posterior enajenación", false);
    public static final NamedDescription thirdParty = new NamedDescription("05", "Envío de mercancías propiedad de terceros", false);
    /**
     * The catch-all entry uses "99", which leaves codes "06" to "98" unassigned; it is the last
     * entry added to the catalog.
     */
    public static final NamedDescription other = new NamedDescription("99", "Otros", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(previouslyInvoiced);
        catalog.add(relocation);
        catalog.add(consignment);
        catalog.add(laterDisposal);
        catalog.add(thirdParty);
        catalog.add(other);
    }
}
