/*
 * In the global phase, applies the CFDI template and then the payroll template through helpers
 * inherited from CompanyUpdater; nothing is done for each company schema.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class BaseSetupUpgrade  extends CompanyUpdater {


    public BaseSetupUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(4.0001d), ac);
    }

    @Override
    protected void applyGlobalUpdate() {
        this.applyCfdiTemplate();
        this.applyPayrollTemplate();
    }

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
    }
}
