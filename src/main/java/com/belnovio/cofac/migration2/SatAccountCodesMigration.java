/*
 * Registers payroll and severance formula updates, one perception and four deductions as global
 * changes, under the number 2.9992, and does nothing per company schema.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SatAccountCodesMigration extends DatabaseUpdate {

    public SatAccountCodesMigration(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9992), context);
    }

    /**
     * Only this class in the package overrides isRequired, and it always returns false.
     */
    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollFormulaUpdate();
        addSeveranceFormulaUpdate();
        // Perception 129 and deduction 208 carry two extra values each, while 242, 243 and 244
        // pass only a code, a name and the false flag.
        addPerception("129", "Reintegro de ISR por ajuste mensual", false, "OP001", "Reintegro de ISR pagado en exceso (siempre que no haya sido enterado al SAT)");
        addDeduction("208", "ISR por Ajuste Mensual", false, "002", "ISR");
        addDeduction("242", "Base para ISR Mensual", false);
        addDeduction("243", "ISR Mensual Determinado", false);
        addDeduction("244", "ISR Mensual Retenido", false);
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
    }

}
