/*
 * Adds a fechapago date column to each company's calculofiniquito table. Only when the column has
 * just been added, it copies fechabaja into it on rows where generarcfdi is true, leaving other
 * rows null. isRequired is not overridden here, so the base class decides it.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SeveranceDatePaymentMigration extends DatabaseUpdate {

    public SeveranceDatePaymentMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.32), context);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        if(addColumnIfMissing(schema, "calculofiniquito", "fechapago", "date")){
            executeSql("update "+schema+".calculofiniquito set fechapago = fechabaja where generarcfdi = true");
        }
    }
}
