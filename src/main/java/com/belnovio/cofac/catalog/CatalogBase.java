/*
 * Holds the DataAccess handle that the catalog subclasses use to read and store their rows.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.report.DataAccess;

public abstract class CatalogBase<T> implements SatCatalog<T> {
    protected DataAccess catalogService;

    protected CatalogBase(final DataAccess catalogService) {
        this.catalogService = catalogService;
    }
}
