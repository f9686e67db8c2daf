/*
 * Defines four transport participant roles as NamedDescription constants with codes "01" to "04".
 * During class initialization it adds each role to both public catalogs, which therefore hold the
 * same entries in the same order.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of transport participant roles.
 */
public class OperatorRole {
    public static final NamedDescription operator = new NamedDescription("01", "Operador", false);
    public static final NamedDescription owner = new NamedDescription("02", "Propietario", false);
    public static final NamedDescription lessor = new NamedDescription("03", "Arrendador", false);
    public static final NamedDescription notified = new NamedDescription("04", "Notificado", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();
    public static final DescriptionCatalog alternateCatalog = new DescriptionCatalog();

    static {
        // The adds are paired per role, so dropping one line removes that role from only one of
        // the catalogs.
        catalog.add(operator);
        alternateCatalog.add(operator);
        catalog.add(owner);
        alternateCatalog.add(owner);
        catalog.add(lessor);
        alternateCatalog.add(lessor);
        catalog.add(notified);
        alternateCatalog.add(notified);
    }
}
