/*
 * Converts date-holding columns to the SQL date type, first in shared public tables and then in
 * the company schema passed to applyCompanyChanges. After the public alters, the global step
 * reruns the payroll, final-settlement, asimilables and severance formula updates through the
 * base-class helpers. Company schemas get more conversions than public does, covering attendance,
 * overtime, payroll calculation and payroll receipt dates. isRequired returns true.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class FechaColumnasMigration extends DatabaseUpdate {

    public FechaColumnasMigration(final ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.62), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // Each alter runs with no check of the column's current type. If a column holds
        // timestamps, the conversion keeps only the calendar date and drops the time of day.
        executeSql("alter table public.periodonomina alter column inicio type date");
        executeSql("alter table public.periodonomina alter column termino type date");
        executeSql("alter table public.diafestivo alter column fecha type date");
        executeSql("alter table public.salariominimo alter column desde type date");
        executeSql("alter table public.salariominimo alter column hasta type date");
        executeSql("alter table public.uma alter column desde type date");
        executeSql("alter table public.uma alter column hasta type date");
        executeSql("alter table public.tipocambio alter column fecha type date");
        executeSql("alter table public.inpc alter column desde type date");
        executeSql("alter table public.inpc alter column hasta type date");
        // The four formula updates are issued only after all ten public alters have run.
        addPayrollFormulaUpdate();
        addFinalSettlementFormulaUpdate();
        addAsimilablesFormulaUpdate();
        addSeveranceFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto company, final String schemaName) {

        // schemaName is placed directly into the statement text by String.format, so it must be a
        // plain schema identifier. The public tables above are not touched by this method.
        executeSql(String.format("alter table %s.periodonomina alter column inicio type date", schemaName));
        executeSql(String.format("alter table %s.periodonomina alter column termino type date", schemaName));
        executeSql(String.format("alter table %s.incidencianomina alter column fecha type date", schemaName));
        executeSql(String.format("alter table %s.rolasistencia alter column fecha type date", schemaName));
        executeSql(String.format("alter table %s.asistencia alter column fecha type date", schemaName));
        executeSql(String.format("alter table %s.tiempoextra alter column fecha type date", schemaName));
        executeSql(String.format("alter table %s.calculonomina alter column inicio type date", schemaName));
        executeSql(String.format("alter table %s.calculonomina alter column termino type date", schemaName));
        executeSql(String.format("alter table %s.calculonomina alter column pago type date", schemaName));
        executeSql(String.format("alter table %s.calculoanualnomina alter column desde type date", schemaName));
        executeSql(String.format("alter table %s.calculoanualnomina alter column hasta type date", schemaName));
        executeSql(String.format("alter table %s.calculoanualnomina alter column fechaingreso type date", schemaName));
        executeSql(String.format("alter table %s.calculoanualnomina alter column fechabaja type date", schemaName));
        executeSql(String.format("alter table %s.cfdinomina alter column fechapago type date", schemaName));
        executeSql(String.format("alter table %s.nomina alter column fechapago type date", schemaName));
        executeSql(String.format("alter table %s.nomina alter column fechainicialpago type date", schemaName));
        executeSql(String.format("alter table %s.nomina alter column fechafinalpago type date", schemaName));

    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
