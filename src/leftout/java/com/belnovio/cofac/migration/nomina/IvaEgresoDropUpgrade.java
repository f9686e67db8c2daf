/*
 * Per company, removes the ivaegreso table after first dropping its ivaegreso_egreso_id_fk
 * constraint by name; the global phase is empty. Neither statement checks for existence, unlike
 * the addColumnIfMissing and constraintExists guards used by other updaters.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class IvaEgresoDropUpgrade extends CompanyUpdater {

    public IvaEgresoDropUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(2.31d), ac);
    }


    @Override
    protected void applyGlobalUpdate(){}

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
        execute("alter table " + schemaName + ".ivaegreso drop constraint ivaegreso_egreso_id_fk");
        execute("drop table " + schemaName + ".ivaegreso");
    }
}
