/*
 * Adds a payroll template globally through the inherited helper, then in each company schema drops
 * the not-null rule on movimientonomina.prestamo_id so that rows may omit it; the update is not
 * marked required.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PayrollLoanNullableMigration extends DatabaseUpdate {

    public PayrollLoanNullableMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.61), context);
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollTemplate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        // %s takes the schema name. In PostgreSQL, dropping not null from a column that is already
        // nullable succeeds, so running this again does no harm.
        final String query = "alter table %s.movimientonomina alter column prestamo_id drop not null";
        executeSql(String.format(query, schema));

    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
