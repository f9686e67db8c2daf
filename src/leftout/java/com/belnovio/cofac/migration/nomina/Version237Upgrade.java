/*
 * Builds an updater with the value 2.37 whose global and per-company steps both do nothing, so
 * running it changes no data or schema.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class Version237Upgrade extends CompanyUpdater {

    public Version237Upgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(2.37d), ac);
    }


    @Override
    protected void applyGlobalUpdate(){}

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {

    }
}
