package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Altera las columnas nombreemisor y nombrereceptor de la tabla cfdigenerado para que sean de tipo text.
 */
public class CfdiTextColumnsMigration extends DatabaseUpdate {

    public CfdiTextColumnsMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.025), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // Only the shared public schema is altered. Company schemas get no change here, so
        // applyCompanyChanges stays empty.
        executeSql("alter table public.cfdigenerado alter column nombreemisor type text");
        executeSql("alter table public.cfdigenerado alter column nombrereceptor type text");
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schemaName) {
        // No se aplican cambios a nivel de compañía en esta migración.
    }

    /**
     * Reports this update as not required, unlike the nomina and SAT code updates, which return
     * true.
     */
    @Override
    public boolean isRequired() {
        return false;
    }
}
