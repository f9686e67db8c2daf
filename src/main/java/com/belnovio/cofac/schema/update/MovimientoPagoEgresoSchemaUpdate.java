/*
 * Version 3.0102 schema update that only makes sure movimientopagoegreso has an objetoimpuesto
 * column in each company schema.
 */
package com.belnovio.cofac.schema.update;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class MovimientoPagoEgresoSchemaUpdate extends DatabaseUpdate {

    public MovimientoPagoEgresoSchemaUpdate(ApplicationContext context) {
        super(NumericUtils.newBg(3.0102), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        // Nothing happens when the column already exists; otherwise a rename into objetoimpuesto
        // is tried, and a text column is added only if the rename reports false.
        if (!columnExists(schema, "movimientopagoegreso", "objetoimpuesto")) {
            if (!renameColumnIfExists(schema,"movimientopagoegreso", "movimientopagoegreso", "objetoimpuesto")) {
                addColumnIfMissing(schema, "movimientopagoegreso", "objetoimpuesto", "text");
            }
        }
    }
}
