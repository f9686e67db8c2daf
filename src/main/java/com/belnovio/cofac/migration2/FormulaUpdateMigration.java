/*
 * Update tagged with version 2.97 whose global step refreshes four stored formulas in turn:
 * payroll, asimilables, final settlement and severance. It posts a progress message to the
 * listener before each one, and the per-company step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class FormulaUpdateMigration extends DatabaseUpdate {

    public FormulaUpdateMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.97), context);
    }

    @Override
    protected void applyGlobalChanges() {
        getListener().onMessage("Actualizando fórmula para nómina...");
        // None of these calls is wrapped in a try, so an exception in one skips the remaining
        // refreshes and propagates out of applyGlobalChanges.
        addPayrollFormulaUpdate();
        getListener().onMessage("Actualizando fórmula para asimilables...");
        addAsimilablesFormulaUpdate();
        getListener().onMessage("Actualizando fórmula para finiquito...");
        addFinalSettlementFormulaUpdate();
        getListener().onMessage("Actualizando fórmula para aguinaldo...");
        addSeveranceFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {

    }

}
