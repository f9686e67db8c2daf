/*
 * Global-only update: first applies the finiquito formula helper from CompanyUpdater, then uses
 * the nomina service to set claveestado to "CMX" on every codigopostalsat row that holds "DIF";
 * nothing runs per company.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class CodigoPostalEstadoUpgrade extends CompanyUpdater {

    public CodigoPostalEstadoUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(4.0002d), ac);
    }

    @Override
    protected void applyGlobalUpdate() {
        this.applyFiniquitoFormula();
        {
            // The filter is on the old value, so a second run matches no rows and changes nothing.
            Query q = Query.update("codigopostalsat")
                    .addValue("claveestado", "CMX")
                    .add(Restrictions.eq("claveestado", "DIF"));
            this.getNominaService().executeUpdate(q);
        }
    }

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
    }
}
