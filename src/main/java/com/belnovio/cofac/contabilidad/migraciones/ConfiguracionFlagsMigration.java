/*
 * Makes one global configuration change and none per company: the result of checking whether the
 * __514__ name exists is written as the __515__ flag.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ConfiguracionFlagsMigration extends DatabaseUpdate {

    public ConfiguracionFlagsMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.45), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // copies the flag stored under one key to another key
        boolean flag = getSystemService().existsByName("__514__");
        getSystemService().setFlag("__515__", flag);
    }

    /**
     * Left empty, so no company schema is changed.
     */
    @Override
    protected void applyCompanyChanges(final EmpresaDto empresaDto, final String prefix) {
    }
    
}
