/*
 * Makes only global changes: it runs the one inherited payroll formula update, with nothing
 * applied per company, and it is not marked required; apart from its number, it differs from
 * GeneralSchemaMigration only by skipping the other three formula steps.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class GeneralSchemaMigrationB extends DatabaseUpdate {

    public GeneralSchemaMigrationB(ApplicationContext context) {
        super(NumericUtils.newBg(4.4502), context);
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        // NO HAY CAMBIOS A EMPRESAS ESPECÍFICAS
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
