/*
 * Makes no global change. For each company it indexes ingreso and egreso by fechaexpedicion and
 * fechapago, creates an empty configuracionimpuestos table, deletes the __5010__ configuracion
 * entry, and fills calculoimpuestos.tipo for two aplicapara values. Each statement runs once per
 * company schema, with the schema name taken from prefix.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class IndicesImpuestosMigration extends DatabaseUpdate {

    public IndicesImpuestosMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.49), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresaDto, final String prefix) {
        executeSql("create index ingreso_fechaexpedicion_idx on " + prefix + ".ingreso(fechaexpedicion)");
        executeSql("create index ingreso_fechapago_idx on " + prefix + ".ingreso(fechapago)");
        executeSql("create index egreso_fechaexpedicion_idx on " + prefix + ".egreso(fechaexpedicion);");
        executeSql("create index egreso_fechapago_idx on " + prefix + ".egreso(fechapago)");
        // The new table starts empty; this migration writes no rows into it.
        StringBuilder builder = new StringBuilder();
        builder.append("create table " + prefix + ".configuracionimpuestos(");
        builder.append("  aplicapara varchar(64) not null,");
        builder.append("  anio integer not null,");
        builder.append("  mes integer not null,");
        builder.append("  configuracion text not null)");
        executeSql(builder.toString());
        executeSql("delete from " + prefix + ".configuracion where nombre = '__5010__'");
        // Only rows whose tipo is still null are touched, so existing tipo values are kept.
        executeSql("update " + prefix + ".calculoimpuestos set tipo = 'F' where tipo is null and aplicapara = 'Arrendamiento'");
        executeSql("update " + prefix + ".calculoimpuestos set tipo = 'F' where tipo is null and aplicapara = 'Incorporación Fiscal'");
    }    

}
