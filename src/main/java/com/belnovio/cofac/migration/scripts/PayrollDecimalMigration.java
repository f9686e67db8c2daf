/*
 * Switches payroll day-count and seniority columns from whole-number storage to decimal(16,6) in
 * each company schema. The global step calls addPayrollFormulaUpdate. vacuumSchema then runs
 * VACUUM ANALYZE on the three altered tables.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import java.sql.Connection;

import org.springframework.context.ApplicationContext;

public class PayrollDecimalMigration extends DatabaseUpdate {

    public PayrollDecimalMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.8), context);
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {

        // decimal(16,6) allows fractional values such as 15.5 days paid. An existing 15 is kept as
        // 15.000000.
        executeSql("alter table " + schema + ".nomina alter column diaspagados type decimal(16,6)");
        executeSql("alter table " + schema + ".nomina alter column antiguedad type decimal(16,6)");
        executeSql("alter table " + schema + ".cfdinomina alter column diaspagados type decimal(16,6)");
        executeSql("alter table " + schema + ".cfdinomina alter column antiguedad type decimal(16,6)");
        // calculofiniquito only has diaspagados changed; no antiguedad column is altered there.
        executeSql("alter table " + schema + ".calculofiniquito alter column diaspagados type decimal(16,6)");
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void vacuumSchema(Connection connection, String schema) {
        // The vacuum list names exactly the tables altered in applyCompanyChanges.
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".nomina");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".cfdinomina");
        executeStatement(connection, "VACUUM ANALYZE " + schema + ".calculofiniquito");
    }
}
