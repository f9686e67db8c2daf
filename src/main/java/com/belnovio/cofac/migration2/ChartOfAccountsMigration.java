/*
 * Adds a nullable-then-backfilled cost column and an index to each company's producto table, then
 * rewrites the debit or credit nature of a fixed list of chart-of-accounts entries. The base
 * DatabaseUpdate drives the work: applyGlobalChanges runs once and applyCompanyChanges runs with
 * each company's schema name. Each nature change goes through updateTemplate, which selects
 * accounts by grouping code, and then updateNature, which writes only the rows whose stored nature
 * differs. Both the column step and the nature step check current state first, so a second run
 * changes nothing already in place.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class ChartOfAccountsMigration extends DatabaseUpdate {
    /**
     * Hands the base class the version value 2.98, built as a BigDecimal through NumericUtils,
     * together with the Spring context it receives.
     */
    public ChartOfAccountsMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.98), context);
    }
    @Override
    protected void applyGlobalChanges() {
        // The progress message goes to the listener before the inherited payroll-formula step
        // runs.
        getListener().onMessage("Actualizando f\u00f3rmula para n\u00f3mina...");
        addPayrollFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schema) {
        // Counts rows in information_schema.columns that match this schema, table producto and
        // column costoventadivision, so count is 1 when the column exists and 0 when it does not.
        int count = queryCount(Query.select("information_schema",
                "columns as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("e.table_schema",schema)).add(Restrictions.eq("e.table_name", "producto")).add(Restrictions.eq("e.column_name", "costoventadivision")));
        if(count==0) {
            // The column is added nullable, filled with 0, and only then made not null; setting
            // not null first would fail on any existing product rows, which would still hold null.
            executeSql("alter table " + schema + ".producto add column costoventadivision decimal(16, 6)");
            executeSql("update " + schema + ".producto set costoventadivision = 0");
            executeSql("alter table " + schema + ".producto alter column costoventadivision set not null");
            // The index is created only in the same run that adds the column, so a schema that
            // already has costoventadivision never gets this index from this class.
            executeSql("create index producto_codigointerno_idx on " + schema + ".producto (codigointerno)");
        }
        // Nature corrections run only when the company's chart holds at least 1075 accounts.
        // Otherwise accounts keep their current nature.
        if(getTableService().countCuentasContables(null)>=1075) {
            // The gate above calls countCuentasContables with null, not with schema. Each call
            // below is independent, so their order does not matter, and a grouping code that
            // matches no account does nothing.
            updateTemplate(schema, "108", "Deudora");
            updateTemplate(schema, "108.01", "Deudora");
            updateTemplate(schema, "108.02", "Deudora");
            updateTemplate(schema, "108.03", "Deudora");
            updateTemplate(schema, "108.04", "Deudora");
            updateTemplate(schema, "116", "Deudora");
            updateTemplate(schema, "116.01", "Deudora");
            updateTemplate(schema, "119", "Deudora");
            updateTemplate(schema, "119.01", "Deudora");
            updateTemplate(schema, "119.02", "Deudora");
            updateTemplate(schema, "119.03", "Deudora");
            updateTemplate(schema, "119.04", "Deudora");
            updateTemplate(schema, "183", "Deudora");
            updateTemplate(schema, "183.01", "Deudora");
            updateTemplate(schema, "183.02", "Deudora");
            updateTemplate(schema, "183.03", "Deudora");
            updateTemplate(schema, "183.04", "Deudora");
            updateTemplate(schema, "183.05", "Deudora");
            updateTemplate(schema, "183.06", "Deudora");
            updateTemplate(schema, "183.07", "Deudora");
            updateTemplate(schema, "183.08", "Deudora");
            updateTemplate(schema, "183.09", "Deudora");
            updateTemplate(schema, "183.10", "Deudora");
            updateTemplate(schema, "304.02", "Deudora");
            updateTemplate(schema, "305.02", "Deudora");
            updateTemplate(schema, "402", "Deudora");
            updateTemplate(schema, "402.01", "Deudora");
            updateTemplate(schema, "402.02", "Deudora");
            updateTemplate(schema, "402.03", "Deudora");
            updateTemplate(schema, "402.04", "Deudora");
            updateTemplate(schema, "503", "Acreedora");
            updateTemplate(schema, "503.01", "Acreedora");

            // Within the 800 block a parent code and its .01 child are set to Acreedora, while the
            // .02 child is set to Deudora.
            updateTemplate(schema, "702.01", "Deudora");
            updateTemplate(schema, "702.02", "Deudora");
            updateTemplate(schema, "702.03", "Deudora");
            updateTemplate(schema, "702.05", "Deudora");
            updateTemplate(schema, "702.06", "Deudora");
            updateTemplate(schema, "702.07", "Deudora");
            updateTemplate(schema, "702.09", "Deudora");
            updateTemplate(schema, "702.10", "Deudora");
            updateTemplate(schema, "800", "Acreedora");
            updateTemplate(schema, "801", "Acreedora");
            updateTemplate(schema, "801.01", "Acreedora");
            // Example: 801 and 801.01 end as Acreedora and 801.02 ends as Deudora, whatever they
            // held before.
            updateTemplate(schema, "801.02", "Deudora");
            updateTemplate(schema, "802", "Acreedora");
            updateTemplate(schema, "802.01", "Acreedora");
            updateTemplate(schema, "802.02", "Deudora");
            updateTemplate(schema, "803", "Acreedora");
            updateTemplate(schema, "803.01", "Acreedora");
            updateTemplate(schema, "803.02", "Deudora");
            updateTemplate(schema, "804", "Acreedora");
            updateTemplate(schema, "804.01", "Acreedora");
            updateTemplate(schema, "804.02", "Deudora");
            updateTemplate(schema, "805", "Acreedora");
            updateTemplate(schema, "805.01", "Acreedora");
            updateTemplate(schema, "805.02", "Deudora");
            updateTemplate(schema, "806", "Acreedora");
            updateTemplate(schema, "806.01", "Acreedora");
            updateTemplate(schema, "806.02", "Deudora");
            updateTemplate(schema, "807", "Acreedora");
            updateTemplate(schema, "807.01", "Acreedora");
            updateTemplate(schema, "807.02", "Deudora");
            updateTemplate(schema, "808", "Acreedora");
            updateTemplate(schema, "808.01", "Acreedora");
            updateTemplate(schema, "809", "Acreedora");
            updateTemplate(schema, "809.01", "Acreedora");
            updateTemplate(schema, "810", "Acreedora");
            updateTemplate(schema, "810.01", "Acreedora");
            updateTemplate(schema, "810.02", "Deudora");
            updateTemplate(schema, "811", "Acreedora");
            updateTemplate(schema, "811.01", "Acreedora");
            updateTemplate(schema, "811.02", "Deudora");
            updateTemplate(schema, "812", "Acreedora");
            updateTemplate(schema, "812.01", "Acreedora");
            updateTemplate(schema, "812.02", "Deudora");
            updateTemplate(schema, "813", "Acreedora");
            updateTemplate(schema, "813.01", "Acreedora");
            updateTemplate(schema, "814", "Acreedora");
            updateTemplate(schema, "814.01", "Acreedora");
            updateTemplate(schema, "815", "Acreedora");
            updateTemplate(schema, "815.01", "Acreedora");
            updateTemplate(schema, "816", "Acreedora");
            updateTemplate(schema, "816.01", "Acreedora");
            updateTemplate(schema, "899", "Acreedora");
            updateTemplate(schema, "899.01", "Acreedora");
            updateTemplate(schema, "899.02", "Deudora");
            // Matches by name and level instead of grouping code, so any level-1 account named
            // "Cuentas de orden" is made Acreedora.
            updateNature(schema, Query.select(schema,"cuentacontable as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.naturaleza"))).add(Restrictions.eq("e.nombre", "Cuentas de orden")).add(Restrictions.eq("e.nivel",1)), "Acreedora");
        }
    }
    /**
     * Selects id and naturaleza of every account in the schema whose codigoagrupador equals agn;
     * several accounts can share one code, and each of them is passed on.
     */
    private void updateTemplate(String schema, String agn, String nat) {
        updateNature(schema, Query.select(schema,"cuentacontable as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.naturaleza"))).add(Restrictions.eq("e.codigoagrupador", agn)), nat);
    }
    // Sets the nature of every selected account whose current nature differs.
    private void updateNature(String schema, Query ql, String naturaleza) {
        // Each row is an array in projection order: index 0 is the Integer id and index 1 is the
        // nature string.
        for(Object o[] : queryList(ql, new IdNameRowMapper(this))) {
            Integer id = (Integer) o[0];
            // Rows already holding the target nature are skipped, so a rerun issues no updates for
            // them.
            if(!((String)o[1]).equals(naturaleza)) {
                // Each differing account gets its own UPDATE on cuentacontable, keyed by id.
                execute(
                        Query.update(
                                schema,
                                "cuentacontable"
                        ).addValue(
                                "naturaleza",
                                naturaleza
                        ).add(
                                Restrictions.eq("id", id)
                        )
                );
            }
        }
    }
}
