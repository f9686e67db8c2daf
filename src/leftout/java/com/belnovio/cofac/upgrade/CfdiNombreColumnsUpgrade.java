/*
 * Changes the type of public.cfdigenerado's nombreemisor and nombrereceptor columns to text in the
 * global phase, and does nothing for each company.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CfdiNombreColumnsUpgrade extends CompanyUpdater {


    public CfdiNombreColumnsUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(4.025d), ac);
    }

    @Override
    protected void applyGlobalUpdate() {
        execute("alter table public.cfdigenerado alter column nombreemisor type text");
        execute("alter table public.cfdigenerado alter column nombrereceptor type text");
    }

    /**
     * Returns false unconditionally, so this updater reports itself as disabled whatever the
     * database state.
     */
    @Override
    public boolean isEnabled(){
        return false;
    }

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
    }
}
