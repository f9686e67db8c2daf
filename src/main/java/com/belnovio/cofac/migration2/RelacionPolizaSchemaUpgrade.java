/*
 * In each company schema, adds foreign keys from relacionpoliza to persona and to cuentacontable
 * unless constraints with those names already exist. It then makes persona_id nullable and adds a
 * contabilidad text column to polizamovimiento.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class RelacionPolizaSchemaUpgrade extends DatabaseUpdate {

    public RelacionPolizaSchemaUpgrade(ApplicationContext context) {
        super(NumericUtils.newBg(2.9956), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        /* relacionpoliza */
        if (!constraintExists(schema, "relacionpoliza", "relacionpoliza_persona_id_fk")) {
            // Checking by constraint name keeps a rerun from adding the same key twice.
            executeSql("alter table " + schema + ".relacionpoliza add constraint relacionpoliza_persona_id_fk " +
                    "foreign key (persona_id) references " + schema + ".persona (id)");
        }

        if (!constraintExists(schema, "relacionpoliza", "relacionpoliza_cuentacontable_id_fk")) {
            executeSql("alter table " + schema + ".relacionpoliza add constraint relacionpoliza_cuentacontable_id_fk " +
                    "foreign key (cuentacontable_id) references " + schema + ".cuentacontable (id)");
        }

        // With NOT NULL dropped, the foreign key still checks any persona_id that is set, while
        // rows may now leave it empty.
        executeSql("alter table " + schema + ".relacionpoliza alter column persona_id drop not null");

        addColumnIfMissing(schema, "polizamovimiento", "contabilidad", "text");
    }
}
