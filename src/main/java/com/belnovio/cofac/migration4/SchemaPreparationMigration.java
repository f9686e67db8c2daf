/*
 * A global-only step that adds the CFDI template and then the payroll template through base-class
 * helpers, leaving the company schemas unchanged.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SchemaPreparationMigration extends DatabaseUpdate {

    public SchemaPreparationMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.0001), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {

        addCfdiTemplate();
        addPayrollTemplate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schemaName) {


    }

}
