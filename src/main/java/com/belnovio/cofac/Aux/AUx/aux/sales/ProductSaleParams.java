/*
 * Mutable holder for a product's row count, index, enabled flag and amount, bound to one
 * SaleServiceImpl.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import java.math.BigDecimal;

class ProductSaleParams {
    int rowCount;
    int index;
    boolean enabled;
    BigDecimal amount;

    final SaleServiceImpl connection;

    ProductSaleParams(SaleServiceImpl connection) {
        this.connection = connection;
    }
}
