/*
 * Runs two inherited global steps in a fixed order, addSeveranceFormulaUpdate before
 * onBeforeStep5. It leaves every company schema unchanged, because applyCompanyChanges is empty.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ConfiguracionCleanupMigration extends DatabaseUpdate {

    public ConfiguracionCleanupMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.43), context);
    }

    @Override
    protected void applyGlobalChanges() {
        addSeveranceFormulaUpdate();
        onBeforeStep5();
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresaDto, final String prefix) {        
    }
    
}
