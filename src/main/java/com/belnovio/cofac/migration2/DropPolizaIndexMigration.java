/*
 * Update tagged with version 2.9995 that drops the public index
 * poliza_numero_thread_funcion_unique in its global step, where the if exists clause lets it run
 * when the index is already gone; per-company changes are empty and isRequired answers false.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class DropPolizaIndexMigration extends DatabaseUpdate {

    public DropPolizaIndexMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.9995), context);
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    protected void applyGlobalChanges() {
        executeSql("drop index if exists public.poliza_numero_thread_funcion_unique");
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {

    }
}
