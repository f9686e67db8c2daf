/*
 * Converts many columns in payroll, accounting and payroll-CFDI tables to text in each company
 * schema, with no global step. vacuumSchema then runs VACUUM ANALYZE on each table altered here.
 * Each statement names a schema-qualified table, so every listed table and column must already
 * exist in the schema; otherwise that statement fails in the database.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import java.sql.Connection;

import org.springframework.context.ApplicationContext;

public class PayrollTextColumnMigration extends DatabaseUpdate {

    public PayrollTextColumnMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.81), context);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // Changing to text in PostgreSQL lifts any length limit on these concept keys and
        // descriptions, including the SAT key and description. Stored values are kept as they are.
        executeSql("alter table " + schema + ".conceptonomina alter column clave type text");
        executeSql("alter table " + schema + ".conceptonomina alter column descripcion type text");
        executeSql("alter table " + schema + ".conceptonomina alter column tipo type text");
        executeSql("alter table " + schema + ".conceptonomina alter column satclave type text");
        executeSql("alter table " + schema + ".conceptonomina alter column satdescripcion type text");

        // horaextra and incapacidad each have only their tipo column changed.
        executeSql("alter table " + schema + ".horaextra alter column tipo type text");
        executeSql("alter table " + schema + ".incapacidad alter column tipo type text");

        // Six cuentacontable columns are changed here: the account fields, the grouping code and
        // the grouping name.
        executeSql("alter table " + schema + ".cuentacontable alter column cuenta type text");
        executeSql("alter table " + schema + ".cuentacontable alter column nombre type text");
        executeSql("alter table " + schema + ".cuentacontable alter column tipo type text");
        executeSql("alter table " + schema + ".cuentacontable alter column naturaleza type text");
        executeSql("alter table " + schema + ".cuentacontable alter column codigoagrupador type text");
        executeSql("alter table " + schema + ".cuentacontable alter column codigoagrupadornombre type text");

        // The poliza text fields for concept, method and currency are changed here.
        executeSql("alter table " + schema + ".poliza alter column concepto type text");
        executeSql("alter table " + schema + ".poliza alter column clavemetodo type text");
        executeSql("alter table " + schema + ".poliza alter column descripcionmetodo type text");
        executeSql("alter table " + schema + ".poliza alter column codigomoneda type text");
        executeSql("alter table " + schema + ".poliza alter column descripcionmoneda type text");

        // incidencianomina gets the same four column changes as incidenciafijanomina below. That
        // table also has a fifth column, cancelador.
        executeSql("alter table " + schema + ".incidencianomina alter column creador type text");
        executeSql("alter table " + schema + ".incidencianomina alter column concepto type text");
        executeSql("alter table " + schema + ".incidencianomina alter column conceptodescripcion type text");
        executeSql("alter table " + schema + ".incidencianomina alter column conceptotipo type text");

        executeSql("alter table " + schema + ".incidenciafijanomina alter column creador type text");
        executeSql("alter table " + schema + ".incidenciafijanomina alter column concepto type text");
        executeSql("alter table " + schema + ".incidenciafijanomina alter column conceptodescripcion type text");
        executeSql("alter table " + schema + ".incidenciafijanomina alter column conceptotipo type text");
        executeSql("alter table " + schema + ".incidenciafijanomina alter column cancelador type text");

        // Only the cfdinomina text columns for series and payment details change here. Other
        // scripts change its numeric columns.
        executeSql("alter table " + schema + ".cfdinomina alter column serie type text");
        executeSql("alter table " + schema + ".cfdinomina alter column formapago type text");
        executeSql("alter table " + schema + ".cfdinomina alter column condicionespago type text");
        executeSql("alter table " + schema + ".cfdinomina alter column metodopago type text");
        executeSql("alter table " + schema + ".cfdinomina alter column cuentapago type text");

        // cfdihoraextranomina and cfdiincapacidadnomina mirror the single tipo change made above
        // to horaextra and incapacidad.
        executeSql("alter table " + schema + ".cfdihoraextranomina alter column tipo type text");
        executeSql("alter table " + schema + ".cfdiincapacidadnomina alter column tipo type text");
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void vacuumSchema(Connection connection, String schema) {
        // The vacuum list matches the altered tables one for one: ten tables in total.
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".conceptonomina");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".horaextra");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".incapacidad");

        executeStatement(connection, "VACUUM ANALYZE " + schema + ".cuentacontable");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".poliza");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".incidencianomina");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".incidenciafijanomina");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".cfdinomina");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".cfdihoraextranomina");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".cfdiincapacidadnomina");
    }
}
