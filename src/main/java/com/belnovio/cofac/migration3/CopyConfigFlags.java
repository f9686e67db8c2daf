/*
 * For each company schema, sets three newer keys to true when __420__ and the matching older flag
 * are set, then removes the __420__ row. Nothing is done globally.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CopyConfigFlags extends DatabaseUpdate {

    public CopyConfigFlags(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.53), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
        // All four flags are read before the delete below removes __420__.
        boolean _420 = getTableService().existePorClave("__420__");
        boolean _331 = getTableService().existePorClave("__331__");
        boolean _333 = getTableService().existePorClave("__333__");
        boolean _332 = getTableService().existePorClave("__332__");
        // carry the enabled flags over to the new keys before removing __420__
        if (_420) {
            // Only true is ever written. When __420__ or a source flag is false, the target key is
            // left untouched, so a target that was already true stays true.
            if (_331) {
                getUpdateService().setConfiguracionBoolean("__347__", true);
            }
            if (_333) {
                getUpdateService().setConfiguracionBoolean("__348__", true);
            }
            if (_332) {
                getUpdateService().setConfiguracionBoolean("__349__", true);
            }
        }
        // Runs whether or not __420__ was set.
        executeSql("delete from " + empresaSchema + ".configuracion where nombre = '__420__'");
    }

}
