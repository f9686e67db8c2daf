/*
 * Adds a text column named extra to each company's producto table through addColumnIfMissing. It
 * passes 2.9977 and the context to DatabaseUpdate and makes no global changes.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ProductExtraMigration extends DatabaseUpdate {

    public ProductExtraMigration(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9977), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
        addColumnIfMissing(schema, "producto", "extra", "text");
    }

}
