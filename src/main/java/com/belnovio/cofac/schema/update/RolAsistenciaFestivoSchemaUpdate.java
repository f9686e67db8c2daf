/*
 * Version 3.0104 schema update that removes the festivo column from rolasistencia in each company
 * schema and does nothing globally.
 */
package com.belnovio.cofac.schema.update;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class RolAsistenciaFestivoSchemaUpdate extends DatabaseUpdate {
    public RolAsistenciaFestivoSchemaUpdate(ApplicationContext context) {
        super(NumericUtils.newBg(3.0104), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        dropColumnIfExists(schema, "rolasistencia", "festivo");
    }

    /**
     * Answers false whatever state the schema is in.
     */
    @Override
    public boolean isRequired() {
	    return false;
    }
}
