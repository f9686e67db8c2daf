/*
 * Changes the referencia and concepto columns of each company's polizamovimiento table to text;
 * there is no global work.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PolizaMovimientoTypes extends DatabaseUpdate {

    public PolizaMovimientoTypes(ApplicationContext context) {
        super(NumericUtils.newBg(2.44), context);
    }

    @Override
    protected void applyGlobalChanges() {
        //NOP
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String dbName) {
        // alter ... type changes each column in place, so existing values are converted and kept
        // rather than removed.
        executeSql("alter table " + dbName + ".polizamovimiento alter referencia type text");
        executeSql("alter table " + dbName + ".polizamovimiento alter concepto type text");
    }
}
