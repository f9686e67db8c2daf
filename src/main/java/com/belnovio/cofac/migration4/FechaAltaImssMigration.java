/*
 * Runs one versioned schema update. The global step refreshes formulas and the CFDI template, and
 * adds the assimilatedIncome name to the comma list stored under "__046__". The per-company step
 * converts vacation and settlement columns to text or date. It then adds fechaaltaimss to
 * empleadonomina and calculofiniquito and seeds it from fechaingreso. The calculofiniquito
 * backfill depends on the type changes made earlier in the same method.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

public class FechaAltaImssMigration extends DatabaseUpdate {

    public FechaAltaImssMigration(final ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.6), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollFormulaUpdate();
        addSeveranceFormulaUpdate();
        addCfdiTemplate();
        // Adds assimilatedIncome to the comma list only when absent, then re-sorts, e.g. "B, A"
        // plus "C" becomes "A, B, C".
        final var percepciones = CollectionUtils.stringCommaToStringList(getSystemService().findNameToken("__046__"));
        if (!percepciones.contains(PerceptionTypeCatalog.assimilatedIncome.getName())) {
            percepciones.add(PerceptionTypeCatalog.assimilatedIncome.getName());
            final var lista = percepciones.stream().sorted().collect(Collectors.joining(", "));
            getSystemService().setText("__046__", lista);
        }
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto company, final String schemaName) {
        // These four alterations run on every call and never check the current column type, unlike
        // the guarded column additions below.
        executeSql(String.format("alter table %s.pagovacaciones alter column tipopago type text", schemaName));
        executeSql(String.format("alter table %s.pagoprimavacacional alter column tipopago type text", schemaName));
        executeSql(String.format("alter table %s.calculofiniquito alter column fechaingreso type date", schemaName));
        executeSql(String.format("alter table %s.calculofiniquito alter column fechabaja type date", schemaName));
        // Backfills from fechaingreso only when the column was just added. Every row needs a
        // fechaingreso, or the not-null constraint fails.
        if (addColumnIfMissing(schemaName, "empleadonomina", "fechaaltaimss", "date")) {
            executeSql(String.format("update %s.empleadonomina set fechaaltaimss = fechaingreso", schemaName));
            executeSql(String.format("alter table %s.empleadonomina alter column fechaaltaimss set not null", schemaName));
        }
        // By this point fechaingreso has already been converted to date, so the backfill copies a
        // date into a date column rather than a timestamp.
        if (addColumnIfMissing(schemaName, "calculofiniquito", "fechaaltaimss", "date")) {
            executeSql(String.format("update %s.calculofiniquito set fechaaltaimss = fechaingreso", schemaName));
            executeSql(String.format("alter table %s.calculofiniquito alter column fechaaltaimss set not null", schemaName));
        }
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
