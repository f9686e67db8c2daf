/*
 * Calls one inherited step hook globally. Then, for each company schema, it adds a nullable
 * simplificado text column to both ingreso and egreso and drops the ivapartidaingreso and
 * ivapartidaegreso tables.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SimplificadoMigration extends DatabaseUpdate {

    public SimplificadoMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.56), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        onBeforeStep5();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
        // Nullable, so existing rows need no value.
        executeSql("alter table " + empresaSchema + ".ingreso add column simplificado text null");
        executeSql("alter table " + empresaSchema + ".egreso add column simplificado text null");
        // The drops have no if-exists clause, so each schema must still hold both tables when this
        // runs.
        executeSql("drop table " + empresaSchema + ".ivapartidaingreso");
        executeSql("drop table " + empresaSchema + ".ivapartidaegreso");
    }

}
