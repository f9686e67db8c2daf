/*
 * For each company schema, drops the id column of configuracionimpuestos, but only after a count
 * over information_schema.columns shows the column is still there. Nothing is done globally.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class DropConfigIdMigration extends DatabaseUpdate {

    public DropConfigIdMigration(ApplicationContext applicationContext) {
        // Passes 2.51, built through NumericUtils.newBg, and the Spring context to DatabaseUpdate.
        super(NumericUtils.newBg(2.51), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
        // only drop the column if it still exists in this schema
        Query query = Query.select("information_schema", "columns as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.table_name", "configuracionimpuestos"))
                .add(Restrictions.eq("e.table_schema", empresaSchema))
                .add(Restrictions.eq("e.column_name", "id"));
        // The filter includes table_schema, so the count is 1 when this schema still has the
        // column and 0 when it does not; a schema without it is skipped instead of erroring on the
        // drop.
        long count = queryCount(query);
        if (count > 0) {
            executeSql("alter table " + empresaSchema + ".configuracionimpuestos drop column id");
        }
    }

}
