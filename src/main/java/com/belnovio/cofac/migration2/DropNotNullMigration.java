/*
 * Database update registered at version 2.9954 that makes no global change. For every company
 * schema it runs four ALTER statements through executeSql, each in its own call, on the
 * schema-qualified table names.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Permite valores nulos en ingreso_id y egreso_id de cuentaporpagarorigen y pagorealizadoorigen.
 *
 */
public class DropNotNullMigration extends DatabaseUpdate {

    public DropNotNullMigration(ApplicationContext ctx) {
        super(NumericUtils.newBg(2.9954), ctx);
    }

    /**
     * No shared tables are touched; all work is per company schema.
     */
    @Override
    protected void applyGlobalChanges() {}

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        executeSql("alter table " + schema + ".cuentaporpagarorigen alter column ingreso_id drop not null");
        executeSql("alter table " + schema + ".cuentaporpagarorigen alter column egreso_id drop not null");
        executeSql("alter table " + schema + ".pagorealizadoorigen alter column ingreso_id drop not null");
        executeSql("alter table " + schema + ".pagorealizadoorigen alter column egreso_id drop not null");

    }
}
