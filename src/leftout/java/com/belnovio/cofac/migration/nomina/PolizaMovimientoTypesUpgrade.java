/*
 * Per company, sets the polizamovimiento columns referencia and concepto to varchar(255), with one
 * alter statement each; the global phase is empty. A repeat run sets the same type again and
 * changes nothing.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PolizaMovimientoTypesUpgrade extends CompanyUpdater {

    public PolizaMovimientoTypesUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(2.33d), ac);
    }


    @Override
    protected void applyGlobalUpdate(){}

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
        execute("alter table " + schemaName + ".polizamovimiento alter column referencia type varchar(255)");
        execute("alter table " + schemaName + ".polizamovimiento alter column concepto type varchar(255)");
    }
}
