/*
 * Defines four employment types as NamedDescription constants with codes "1" to "4". When the
 * class is first initialized, it registers each of them in the public catalog in declaration
 * order.
 */
package com.belnovio.aux.aux.labor;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of employment types.
 */
public class EmploymentType {
    public static final NamedDescription fixed = new NamedDescription("1", "Fijo", false);
    public static final NamedDescription urbanTemporary = new NamedDescription("2", "Eventual Ciudad", false);
    public static final NamedDescription construction = new NamedDescription("3", "Construcción", false);
    public static final NamedDescription ruralTemporary = new NamedDescription("4", "Eventual Campo", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        // Static fields initialize in textual order, so each constant already exists before its
        // add runs here.
        catalog.add(fixed);
        catalog.add(urbanTemporary);
        catalog.add(construction);
        catalog.add(ruralTemporary);
    }
}
