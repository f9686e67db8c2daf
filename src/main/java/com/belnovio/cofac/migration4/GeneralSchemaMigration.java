/*
 * Makes only global changes: it runs four inherited formula updates in order (severance,
 * asimilables, final settlement, then payroll) and leaves every company schema untouched. The
 * number passed to the base constructor sets this update apart from the others, and the update is
 * not marked required.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class GeneralSchemaMigration extends DatabaseUpdate {

    public GeneralSchemaMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.4001), context);
    }

    @Override
    protected void applyGlobalChanges() {
        addSeveranceFormulaUpdate();
        addAsimilablesFormulaUpdate();
        addFinalSettlementFormulaUpdate();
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
