/*
 * Reruns only the payroll formula update in the global step. It changes nothing per company
 * schema, and isRequired returns false.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class Migration44002 extends DatabaseUpdate {

    public Migration44002(final ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.4002), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto company, final String schemaName) {

    }

    @Override
    public boolean isRequired() {
        return false;
    }

}
