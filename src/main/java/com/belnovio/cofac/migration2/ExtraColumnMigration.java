/*
 * Adds a nullable text column named extra to a schema's ingreso table only when information_schema
 * shows it is absent, so running the migration again changes nothing. The global step reports a
 * progress message and then calls the base class's payroll formula update.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class ExtraColumnMigration extends DatabaseUpdate {
    public ExtraColumnMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.9913), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        this.getListener().onMessage("Actualizando fórmula para nomina...");
        this.addPayrollFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // The count filters information_schema.columns on schema, table and column name together.
        // A result of 0 is the only case that runs the alter, so an existing column is never
        // touched.
        final int exists = this.queryCount(Query.select("information_schema", "columns as e").
                setProjection(Projections.count("e.*")).
                add(Restrictions.eq("e.table_schema", schema)).
                add(Restrictions.eq("e.table_name", "ingreso")).
                add(Restrictions.eq("e.column_name", "extra")));
        if (exists == 0) {
            this.executeSql("alter table " + schema + ".ingreso add column extra text");
        }
    }
}
